/*
 * Checks that RustInputStream reads back a host InputStream opened through Rust.openStream byte
 * for byte. It also checks skip and available, and that a closed handle can no longer be read.
 */
package com.talrator

import java.io.ByteArrayInputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RustInputStreamTest {
    /**
     * 0xFF and 0x80 test that negative Kotlin bytes come back as unsigned values from read().
     */
    private val bytes = byteArrayOf(0xFF.toByte(), 0, 0x80.toByte(), 0x7F, 42, 9)

    @Test
    fun readsTheHostStreamWholeAndCloseReleasesTheHandle() {
        val handle = Rust.openStream(ByteArrayInputStream(bytes))
        RustInputStream(handle).use { input ->
            assertEquals(255, input.read())    // 0xFF is a byte, not the end
            assertArrayEquals(bytes.copyOfRange(1, bytes.size), input.readBytes())
            assertEquals(-1, input.read())
        }
        // use() has closed the stream, so a new wrapper around the same handle throws IOException.
        assertThrows(IOException::class.java) { RustInputStream(handle).read() }
    }

    @Test
    fun skipsAndTellsWhatIsAvailable() {
        // Six bytes are available at first. Skipping four leaves two, and the next byte read is
        // 42.
        RustInputStream(Rust.openStream(ByteArrayInputStream(bytes))).use { input ->
            assertEquals(6, input.available())
            assertEquals(4, input.skip(4))
            assertEquals(2, input.available())
            assertEquals(42, input.read())
        }
    }
}
