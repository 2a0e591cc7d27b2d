package com.plugin.android_fs

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File

import app.tauri.plugin.JSObject

/** Reads a file's facts; one implementation per URI scheme. */
interface FileController {
    fun getLen(uri: FileUri): Long

    fun getMimeType(uri: FileUri): String?

    fun getName(uri: FileUri): String

    /** name, len, mimeType and lastModified (epoch millis), each where known. */
    fun getMetadata(uri: FileUri): JSObject
}

/** file:// URIs, through java.io.File; the MIME type comes from the extension. */
class FileFileController : FileController {
    private fun file(uri: FileUri) = File(Uri.parse(uri.uri).path!!)

    override fun getLen(uri: FileUri): Long = file(uri).length()

    override fun getMimeType(uri: FileUri): String? =
        AFUtils.getMimeTypeOrNullFromExtension(file(uri).extension)

    override fun getName(uri: FileUri): String = file(uri).name

    override fun getMetadata(uri: FileUri): JSObject {
        val file = file(uri)
        val res = JSObject()
        res.put("name", file.name)
        res.put("len", file.length())
        res.put("mimeType", getMimeType(uri))
        res.put("lastModified", file.lastModified())
        return res
    }
}

/** content:// URIs, through the ContentResolver. */
class ContentFileController(private val context: Context) : FileController {
    /** Runs [read] on the URI's only row; throws when the provider gives none. */
    private fun <T> query(uri: FileUri, read: (Cursor) -> T): T {
        val cursor = context.contentResolver.query(Uri.parse(uri.uri), null, null, null, null)
            ?: throw Exception("No file or permission, or unavailable: ${uri.uri}")
        return cursor.use {
            if (!it.moveToFirst()) throw Exception("No file or permission, or unavailable: ${uri.uri}")
            read(it)
        }
    }

    /** The column's value, or null when the provider lacks the column or the value. */
    private fun Cursor.stringOrNull(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }

    private fun Cursor.longOrNull(column: String): Long? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getLong(it) }

    override fun getLen(uri: FileUri): Long = query(uri) {
        it.longOrNull(OpenableColumns.SIZE) ?: throw Exception("Unknown size: ${uri.uri}")
    }

    override fun getMimeType(uri: FileUri): String? = context.contentResolver.getType(Uri.parse(uri.uri))

    override fun getName(uri: FileUri): String = query(uri) {
        it.stringOrNull(OpenableColumns.DISPLAY_NAME) ?: throw Exception("Unknown name: ${uri.uri}")
    }

    override fun getMetadata(uri: FileUri): JSObject {
        val res = JSObject()
        query(uri) {
            res.put("name", it.stringOrNull(OpenableColumns.DISPLAY_NAME))
            res.put("len", it.longOrNull(OpenableColumns.SIZE))
            res.put("lastModified", it.longOrNull(DocumentsContract.Document.COLUMN_LAST_MODIFIED))
        }
        res.put("mimeType", getMimeType(uri))
        return res
    }
}
