/*
 * Maps a file extension to a MIME type through AFUtils and resolves it under "mimeType"; unlike
 * the URI commands it needs no plugin, and its fallback rejection text leaves out the exception.
 */
package com.plugin.android_fs

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

@InvokeArg
internal class GetMimeTypeFromExtension_Args {
    lateinit var extension: String
}

fun getMimeTypeFromExtension(invoke: Invoke) {
    try {
        val args = invoke.parseArgs(GetMimeTypeFromExtension_Args::class.java)
        val mimeType = AFUtils.getMimeTypeOrNullFromExtension(args.extension)

        val res = JSObject()
        res.put("mimeType", mimeType)
        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error")
    }
}
