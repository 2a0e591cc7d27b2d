/*
 * Resolves with the name of the file at a URI under "name", taken from the file controller chosen
 * for that URI; any exception rejects the invoke with its message.
 */
package com.plugin.android_fs

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

@InvokeArg
internal class GetName_Args  {
    lateinit var uri: FileUri
}

fun getName(invoke: Invoke, plugin: AndroidFsPlugin) {
    try {
        val args = invoke.parseArgs(GetName_Args::class.java)

        val res = JSObject()
        res.put("name", plugin.getFileController(args.uri).getName(args.uri))
        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error: $e")
    }
}
