package com.plugin.android_fs

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object AFMediaStore {
    /** The MediaStore DATA column (absolute path) of [fileUri]; throws when there is none. */
    fun getAbsolutePath(fileUri: FileUri, context: Context): String {
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        val path = context.contentResolver.query(Uri.parse(fileUri.uri), projection, null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
        }
        return path ?: throw Exception("No absolute path for: ${fileUri.uri}")
    }
}
