package com.plugin.android_fs

import android.webkit.MimeTypeMap

object AFUtils {
    /** The MIME type registered for [extension] (without the dot), or null when unknown. */
    fun getMimeTypeOrNullFromExtension(extension: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}
