/*
 * Presents a stream identified by a Long handle as an InputStream by forwarding every operation to
 * Rust's stream functions.
 */
package com.talrator

import java.io.InputStream

class RustInputStream(private val handle: Long) : InputStream() {
  override fun read(): Int {
    val buf = ByteArray(1)
    // Any count other than 1 from the bulk read, including 0, is reported as end of stream.
    return if (read(buf, 0, 1) == 1) (buf[0].toInt() and 0xFF) else -1
  }
  override fun read(b: ByteArray, off: Int, len: Int): Int = Rust.streamRead(handle, b, off, len)
  override fun skip(n: Long): Long = Rust.streamSkip(handle, n)
  override fun available(): Int = Rust.streamAvailable(handle)
  override fun close() { Rust.streamClose(handle) }
}
