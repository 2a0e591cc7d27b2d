package com.plugin.android_fs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import androidx.core.content.FileProvider
import app.tauri.plugin.JSObject
import com.talrator.TestHost
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A media provider that knows the DATA column of .../media/1 only. */
class FakeMediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection).apply { if (uri.lastPathSegment == "1") addRow(arrayOf("/sdcard/DCIM/a.jpg")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AndroidFsPluginTest {
    /**
     * Five bytes, so every length check expects 5.
     */
    private val bytes = byteArrayOf(1, 2, 3, 4, 5)
    private lateinit var host: TestHost
    private lateinit var file: File

    @Before
    fun setUp() {
        // FileProvider caches its roots statically while each test gets a new data dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        host = TestHost()
        // Lives under notification_previews in the cache dir, where the com.talrator.fileprovider
        // authority can give it a content URI.
        file = File(host.context.cacheDir, "notification_previews/a.png").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    }

    private fun ok(command: String, args: String): JSObject = host.call("android-fs", command, args)

    /**
     * Expects a rejection and returns its message for checks such as the scheme name.
     */
    private fun rejects(command: String, args: String) = host.reject("android-fs", command, args)

    /**
     * The /proc link follows the descriptor to the file it has open, so the bytes match only if
     * the right file was opened.
     */
    private fun readFd(fd: Int) = File("/proc/self/fd/$fd").readBytes()

    @Test
    fun fileAndContentUrisGiveFactsAndDescriptors() {
        val content = FileProvider.getUriForFile(host.context, "com.talrator.fileprovider", file)
        for (uri in listOf(Uri.fromFile(file), content)) {
            val arg = """{"uri":{"uri":"$uri"}"""
            assertEquals(5L, ok("getLen", "$arg}").getLong("len"))
            assertEquals("a.png", ok("getName", "$arg}").getString("name"))
            assertEquals("image/png", ok("getMimeType", "$arg}").getString("value"))
            val meta = ok("getMetadata", "$arg}")
            assertEquals(listOf("a.png", 5L, "image/png"), listOf(meta.get("name"), meta.getLong("len"), meta.get("mimeType")))
            assertEquals(uri.scheme == "file", meta.has("lastModified")) // FileProvider gives no date
            assertArrayEquals(bytes, readFd(ok("getFileDescriptor", """$arg,"mode":"r"}""").getInt("fd")))
            // Expects "bad" to fail, "r" to be used, and the mode that worked to be reported.
            val fallback = ok("getFileDescriptorWithFallback", """$arg,"modes":["bad","r"]}""")
            assertEquals("r", fallback.getString("mode"))
            assertArrayEquals(bytes, readFd(fallback.getInt("fd")))
            // With no usable mode left the command must reject.
            rejects("getFileDescriptorWithFallback", """$arg,"modes":["bad"]}""")
            val res = ok("getFileResourceForContentProtocol", "$arg}")
            assertEquals(listOf(5L, "image/png"), listOf(res.getLong("len"), res.get("mimeType")))
            assertArrayEquals(bytes, readFd(res.getInt("fd")))
        }
    }

    @Test
    fun mimeTypeFromExtension() {
        assertEquals("image/jpeg", ok("getMimeTypeFromExtension", """{"extension":"jpg"}""").getString("mimeType"))
        // An unknown extension maps to null, so "mimeType" is missing, not null.
        assertFalse(ok("getMimeTypeFromExtension", """{"extension":"zzqq"}""").has("mimeType"))
    }

    @Test
    fun mediaStorePathAndOtherSchemes() {
        Robolectric.buildContentProvider(FakeMediaProvider::class.java).create("media")
        val media = "content://media/external/images/media"
        assertEquals("/sdcard/DCIM/a.jpg", ok("getMediaStoreFileAbsolutePath", """{"uri":{"uri":"$media/1"}}""").getString("path"))
        rejects("getMediaStoreFileAbsolutePath", """{"uri":{"uri":"$media/2"}}""")
        // http is refused by getFileController, and the message names the scheme.
        assertTrue(rejects("getLen", """{"uri":{"uri":"http://x/y"}}""").contains("http"))
        rejects("getFileDescriptor", """{"uri":{"uri":"http://x/y"},"mode":"r"}""")
    }
}
