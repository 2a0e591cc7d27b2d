// Stand-in for the app's native Rust library (com.talrator.Rust, reached through JNI): it holds
// stream handles, over which Rust's side creates a RustInputStream. Here the handles are kept
// in a map, and the host's side opens one with [Rust.openStream].
package com.talrator

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object Rust {
    private val streams = ConcurrentHashMap<Long, InputStream>()
    private val nextHandle = AtomicLong(1)

    /** The host's side: a new handle over [input]. */
    fun openStream(input: InputStream): Long = nextHandle.getAndIncrement().also { streams[it] = input }

    /** The count read, or -1 at the end of the stream. */
    fun streamRead(handle: Long, b: ByteArray, off: Int, len: Int): Int = stream(handle).read(b, off, len)

    fun streamSkip(handle: Long, n: Long): Long = stream(handle).skip(n)

    fun streamAvailable(handle: Long): Int = stream(handle).available()

    /** Releases the handle; closing it again does nothing. */
    fun streamClose(handle: Long) {
        streams.remove(handle)?.close()
    }

    /** A released or unknown handle reads as a closed stream. */
    private fun stream(handle: Long): InputStream = streams[handle] ?: throw IOException("Stream $handle is closed")
}
