/*
 * Resolves with the length of the file at the given URI under "len", asking the file controller
 * selected for that URI; a failure rejects with the exception message.
 */
package com.plugin.android_fs

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

@InvokeArg
internal class GetLen_Args {
    lateinit var uri: FileUri
}

fun getLen(invoke: Invoke, plugin: AndroidFsPlugin) {
    try {
        val args = invoke.parseArgs(GetLen_Args::class.java)
        val len = plugin.getFileController(args.uri).getLen(args.uri)

        val res = JSObject()
        res.put("len", len)
        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error: $e")
    }
}
