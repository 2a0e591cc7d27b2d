/*
 * Resolves with an absolute path for a media store URI, as returned by
 * AFMediaStore.getAbsolutePath with the plugin's activity, under "path"; any exception rejects the
 * invoke with its message.
 */
package com.plugin.android_fs

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

@InvokeArg
internal class GetMediaStoreFileAbsolutePath_Args {
    lateinit var uri: FileUri
}

fun getMediaStoreFileAbsolutePath(invoke: Invoke, plugin: AndroidFsPlugin) {
    try {
        val args = invoke.parseArgs(GetMediaStoreFileAbsolutePath_Args::class.java)
        val path = AFMediaStore.getAbsolutePath(args.uri, plugin.activity)

        val res = JSObject()
        res.put("path", path)
        invoke.resolve(res)
    } catch (e: Exception) {
        invoke.reject(e.message ?: "unknown error: $e")
    }
}
