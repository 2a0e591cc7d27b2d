/*
 * Opens a URI by trying each requested mode in turn, resolving with the first descriptor that
 * opens plus the mode that worked, or rejecting when none of them open.
 */
package com.plugin.android_fs

import android.net.Uri

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

@InvokeArg
internal class GetFileDescriptorWithFallback_Args {
    lateinit var uri: FileUri
    lateinit var modes: Array<String>
}

fun getFileDescriptorWithFallback(invoke: Invoke, plugin: AndroidFsPlugin) {
    try {
        val args = invoke.parseArgs(GetFileDescriptorWithFallback_Args::class.java)
        val uri = Uri.parse(args.uri.uri)

        // Try each mode in order and keep the first one that opens
        var fd: Int? = null
        var mode: String? = null
        // An error from one mode is swallowed so the next is tried; with modes ["rw", "r"], a
        // refused "rw" falls through to "r" and the result reports mode "r".
        for (m in args.modes) {
            mode = m
            fd = try {
                AFFileDescriptor.getPfd(
                    uri, m,
                    plugin.activity
                ).detachFd()

            } catch (_: Exception) { null }

            if (fd != null) {
                break
            }
        }

        val res = JSObject()
        // An empty modes array also ends here, because fd stays null.
        if (fd == null) throw Exception("No file or permission, or unavailable: $uri")
        res.put("fd", fd)
        res.put("mode", mode!!)
        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error: $e")
    }
}
