/*
 * Resolves with the MIME type of the file at a URI under the key "value", as given by that URI's
 * file controller; failures reject with the exception message.
 */
package com.plugin.android_fs

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

@InvokeArg
internal class GetMimeType_Args {
    lateinit var uri: FileUri
}

fun getMimeType(invoke: Invoke, plugin: AndroidFsPlugin) {
    try {
        val args = invoke.parseArgs(GetMimeType_Args::class.java)

        val res = JSObject()
        res.put("value", plugin.getFileController(args.uri).getMimeType(args.uri))
        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error: $e")
    }
}
