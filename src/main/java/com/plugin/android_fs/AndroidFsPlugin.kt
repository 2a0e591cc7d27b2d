package com.plugin.android_fs

import android.app.Activity
import android.net.Uri

import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin

/** A file the frontend names by its URI string (file:// or content://). */
@InvokeArg
class FileUri {
    lateinit var uri: String
}

/** The file-access plugin: each command runs the top-level function of its command file. */
@TauriPlugin
class AndroidFsPlugin(val activity: Activity) : Plugin(activity) {
    private val fileController = FileFileController()
    /**
     * Holds the activity as its Context, for the ContentResolver queries and getType calls.
     */
    private val contentController = ContentFileController(activity)

    /** The controller for the URI's scheme; any other scheme throws. */
    fun getFileController(uri: FileUri): FileController {
        return when (val scheme = Uri.parse(uri.uri).scheme) {
            "file" -> fileController
            "content" -> contentController
            else -> throw IllegalArgumentException("Unsupported URI scheme: $scheme")
        }
    }

    @Command
    fun getFileDescriptor(invoke: Invoke) = com.plugin.android_fs.getFileDescriptor(invoke, this)

    @Command
    fun getFileDescriptorWithFallback(invoke: Invoke) =
        com.plugin.android_fs.getFileDescriptorWithFallback(invoke, this)

    @Command
    fun getFileResourceForContentProtocol(invoke: Invoke) =
        com.plugin.android_fs.getFileResourceForContentProtocol(invoke, this)

    @Command
    fun getLen(invoke: Invoke) = com.plugin.android_fs.getLen(invoke, this)

    @Command
    fun getMediaStoreFileAbsolutePath(invoke: Invoke) =
        com.plugin.android_fs.getMediaStoreFileAbsolutePath(invoke, this)

    @Command
    fun getMetadata(invoke: Invoke) = com.plugin.android_fs.getMetadata(invoke, this)

    @Command
    fun getMimeType(invoke: Invoke) = com.plugin.android_fs.getMimeType(invoke, this)

    /**
     * This command is the only one without the plugin, since an extension lookup needs no URI or
     * controller.
     */
    @Command
    fun getMimeTypeFromExtension(invoke: Invoke) = com.plugin.android_fs.getMimeTypeFromExtension(invoke)

    @Command
    fun getName(invoke: Invoke) = com.plugin.android_fs.getName(invoke, this)
}
