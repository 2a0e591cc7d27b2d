package com.plugin.android_fs

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

object AFFileDescriptor {
    /** Opens [uri] with [mode] ("r", "w", "rw", "wt", ...); throws when it cannot be opened. */
    fun getPfd(uri: Uri, mode: String, context: Context): ParcelFileDescriptor {
        return when (uri.scheme) {
            "content" -> context.contentResolver.openFileDescriptor(uri, mode)
                ?: throw Exception("Failed to open: $uri")
            "file" -> ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode))
            else -> throw IllegalArgumentException("Unsupported URI scheme: ${uri.scheme}")
        }
    }
}
