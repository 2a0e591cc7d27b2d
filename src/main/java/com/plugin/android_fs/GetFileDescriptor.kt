/*
 * Opens the URI from the command arguments in the caller's mode and resolves with the raw
 * descriptor under "fd"; any exception rejects the invoke with its message.
 */
package com.plugin.android_fs

import android.net.Uri

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

@InvokeArg
internal class GetFileDescriptor_Args {
    lateinit var uri: FileUri
    lateinit var mode: String
}

fun getFileDescriptor(invoke: Invoke, plugin: AndroidFsPlugin) {
    try {
        val args = invoke.parseArgs(GetFileDescriptor_Args::class.java)
        val uri = Uri.parse(args.uri.uri)
        // detachFd hands the raw int to the caller, who then owns closing it.
        val fd = AFFileDescriptor.getPfd(
            uri, args.mode,
            plugin.activity
        ).detachFd()

        val res = JSObject()
        res.put("fd", fd)
        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error: $e")
    }
}
