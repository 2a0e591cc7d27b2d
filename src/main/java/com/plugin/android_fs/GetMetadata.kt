/*
 * Looks up metadata for a URI through its file controller and resolves with that result as the
 * whole response, not wrapped under a key; errors become rejections.
 */
package com.plugin.android_fs

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke

@InvokeArg
internal class GetMetadata_Args {
    lateinit var uri: FileUri
}

fun getMetadata(invoke: Invoke, plugin: AndroidFsPlugin) {
    try {
        val args = invoke.parseArgs(GetMetadata_Args::class.java)
        val api = plugin.getFileController(args.uri)
        val res = api.getMetadata(args.uri)

        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error: $e")
    }
}
