/*
 * Opens a URI read-only for a raw descriptor and adds its length and MIME type, both looked up
 * through the file controller chosen for that URI.
 */
package com.plugin.android_fs

import android.net.Uri

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

@InvokeArg
internal class GetFileResourceForContentProtocol_Args {
    lateinit var uri: FileUri
}

fun getFileResourceForContentProtocol(invoke: Invoke, plugin: AndroidFsPlugin) {
    try {
        val args = invoke.parseArgs(GetFileResourceForContentProtocol_Args::class.java)
        val api = plugin.getFileController(args.uri)
        val uri = Uri.parse(args.uri.uri)
        val fd = AFFileDescriptor.getPfd(
            uri, "r",
            plugin.activity
        ).detachFd()

        // Length and MIME lookups are best effort: a failure in either is sent as null instead of
        // rejecting, while a failed open still rejects.
        val len = runCatching { api.getLen(args.uri) }.getOrNull()
        val mime = runCatching { api.getMimeType(args.uri) }.getOrNull()

        val res = JSObject()
        res.put("len", len)
        res.put("mimeType", mime)
        res.put("fd", fd)
        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error: $e")
    }
}
