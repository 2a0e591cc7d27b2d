/*
 * Receives image shares from other apps by copying each shared image into a cache folder under a
 * random UUID name, and returns JSON listing the conversation id and each saved item's id, MIME
 * type and display name. The caller then passes each id to takeSharedImage, which returns the
 * bytes as Base64 and deletes the copy, so each id can be read only once. Separately, it publishes
 * up to four long-lived share shortcuts for chats and clears them while a non-default disguise is
 * active. The "chat:" id prefix links a direct share back to its conversation.
 */
package com.talrator

import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.app.Person
import androidx.core.content.IntentCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object ShareTarget {
    private const val TAG = "ShareTarget"
    private const val SHARED_DIR = "shared_images"
    private const val MAX_IMAGES = 10
    private const val SHORTCUT_ID_PREFIX = "chat:"
    private const val SHARE_CATEGORY = "com.talrator.category.SHARE_IMAGE"

    fun isShareIntent(intent: Intent?) =
        intent?.action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)
            && intent?.type?.startsWith("image/") == true

    /**
     * Handles at most MAX_IMAGES (10) URIs. A URI that fails to open or copy is logged and
     * skipped, so the result lists only images actually saved, and null means none were saved.
     */
    fun readShareIntent(context: Context, intent: Intent): JSONObject? {
        val uris = sharedUris(intent).take(MAX_IMAGES)
        val directory = File(context.cacheDir, SHARED_DIR).apply { mkdirs() }
        // Drop copies left over from shares older than an hour.
        directory.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 60 * 60_000 }
            ?.forEach { it.delete() }
        // The trailing separator stops a prefix match from accepting a sibling directory whose
        // name merely begins with the data directory's name. Canonical paths also resolve ".."
        // segments before the comparison.
        val dataDir = File(context.applicationInfo.dataDir).canonicalPath + File.separator
        val items = JSONArray()
        uris.forEach { uri ->
            try {
                // A file URI into this app's own data directory is not copied: its files stay private.
                if (uri.scheme == ContentResolver.SCHEME_FILE && File(uri.path.orEmpty()).canonicalPath.startsWith(dataDir)) return@forEach
                val mime = context.contentResolver.getType(uri)
                    ?.takeIf { it.startsWith("image/") }
                    ?: intent.type?.takeIf { it.startsWith("image/") && !it.endsWith("*") }
                    ?: "image/jpeg"
                // The UUID serves as both the cache file name and the id that takeSharedImage
                // later validates.
                val id = java.util.UUID.randomUUID().toString()
                // The output file is only created once a stream opens; a null stream skips the
                // item.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    File(directory, id).outputStream().use { input.copyTo(it) }
                } ?: return@forEach
                // The extension only goes into the display name, because the cached file itself
                // has none.
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
                items.put(
                    JSONObject()
                        .put("id", id)
                        .put("mimeType", mime)
                        .put("name", "shared-$id.$extension"),
                )
            } catch (error: Exception) {
                Log.w(TAG, "Failed to read shared image $uri", error)
            }
        }
        if (items.length() == 0) return null
        // For example, the shortcut id "chat:abc" gives the conversation "abc". Ids without the
        // prefix, or no id at all, give null.
        val shortcutId = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
        val conversationId = shortcutId
            ?.takeIf { it.startsWith(SHORTCUT_ID_PREFIX) }
            ?.removePrefix(SHORTCUT_ID_PREFIX)
        return JSONObject()
            .put("conversationId", conversationId ?: JSONObject.NULL)
            .put("items", items)
    }

    /**
     * EXTRA_STREAM is read as a list for SEND_MULTIPLE and as a single URI otherwise. clipData is
     * consulted only when the extra yields nothing, and duplicates are removed while keeping the
     * first occurrence.
     */
    private fun sharedUris(intent: Intent): List<Uri> {
        val result = mutableListOf<Uri>()
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.let(result::addAll)
        } else {
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.let(result::add)
        }
        if (result.isEmpty()) {
            intent.clipData?.let { clip ->
                for (index in 0 until clip.itemCount) {
                    clip.getItemAt(index).uri?.let(result::add)
                }
            }
        }
        return result.distinct()
    }

    fun takeSharedImage(context: Context, id: String): String? {
        // Only a parseable UUID reaches the file path, so an id containing path separators is
        // rejected.
        val uuidIsValid = runCatching { java.util.UUID.fromString(id) }.isSuccess
        if (!uuidIsValid) return null
        val file = File(File(context.cacheDir, SHARED_DIR), id)
        // Unknown ids and ids already taken return null.
        if (!file.isFile) return null
        return try {
            // The finally block deletes the file whether encoding succeeds or throws.
            Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        } finally {
            file.delete()
        }
    }

    /**
     * Reads a JSON array of chat objects and considers only the first min(system limit, 4)
     * entries. Entries that are not objects or lack a conversationId are skipped, so fewer
     * shortcuts can result. Avatars are downloaded one after another on the calling thread.
     */
    fun publishShortcuts(context: Context, chatsJson: String) {
        if (AppDisguise.currentDisguise(context) != AppDisguise.Identity.DEFAULT) {
            clearShortcuts(context)
            return
        }
        try {
            val chats = JSONArray(chatsJson)
            val limit = min(ShortcutManagerCompat.getMaxShortcutCountPerActivity(context), 4)
            // Shortcuts launch the DisguiseDefaultAlias component in MainActivity's package.
            val activity = ComponentName(context.packageName, "${MainActivity::class.java.`package`!!.name}.DisguiseDefaultAlias")
            val shortcuts = buildList {
                for (index in 0 until min(chats.length(), limit)) {
                    val chat = chats.optJSONObject(index) ?: continue
                    val conversationId = NotificationPoster.normalizeNullableString(chat.optString("conversationId")) ?: continue
                    val name = NotificationPoster.normalizeSenderName(context, chat.optString("name"))
                    val avatarUrl = NotificationPoster.normalizeNullableString(chat.optString("avatarUrl"))
                    val avatar = avatarUrl?.let(::downloadAvatar)
                    val icon = avatar?.let(IconCompat::createWithAdaptiveBitmap)
                        ?: IconCompat.createWithResource(context, R.drawable.blank_profile)
                    val person = Person.Builder()
                        .setName(name)
                        .setKey(conversationId)
                        .setIcon(icon)
                        .build()
                    // The id "chat:<conversationId>" matches the prefix readShareIntent strips,
                    // and the same string goes into the launch intent's "action" extra.
                    add(ShortcutInfoCompat.Builder(context, "$SHORTCUT_ID_PREFIX$conversationId")
                        .setActivity(activity)
                        .setShortLabel(name)
                        .setIcon(icon)
                        .setPerson(person)
                        .setLongLived(true)
                        .setCategories(setOf(SHARE_CATEGORY))
                        .setIntent(Intent(Intent.ACTION_VIEW).setComponent(activity).putExtra("action", "$SHORTCUT_ID_PREFIX$conversationId"))
                        .build())
                }
            }
            // This replaces the whole dynamic set, so a chat that drops out of the list loses its
            // shortcut.
            ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
            Log.d(TAG, "Published ${shortcuts.size} share shortcut(s)")
        } catch (error: Exception) {
            Log.w(TAG, "Failed to publish share shortcuts", error)
        }
    }

    fun clearShortcuts(context: Context) {
        try {
            // Ids are collected first because cached long-lived shortcuts outlive
            // removeAllDynamicShortcuts. On API 30 and above they are then removed by id.
            val ids = ShortcutManagerCompat.getShortcuts(
                context,
                ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or ShortcutManagerCompat.FLAG_MATCH_CACHED,
            ).map { it.id }
            ShortcutManagerCompat.removeAllDynamicShortcuts(context)
            if (ids.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ShortcutManagerCompat.removeLongLivedShortcuts(context, ids)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Failed to clear share shortcuts", error)
        }
    }

    /**
     * Returns null if the connection cannot be opened, the download fails, or the stream does not
     * decode as an image. Connect and read are each limited to 3000 ms.
     */
    private fun downloadAvatar(url: String): Bitmap? {
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000
                readTimeout = 3000
            }
        } catch (error: Exception) {
            Log.w(TAG, "Failed to load shortcut avatar", error)
            return null
        }
        return try {
            connection.inputStream.use(BitmapFactory::decodeStream)?.let { avatar ->
                val size = 192
                // Shrink the avatar into the safe zone of an adaptive icon.
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { padded ->
                    val scaledSize = (size * 0.72f).toInt()
                    // With size 192, scaledSize is 138 (192 × 0.72 = 138.24, truncated) and the
                    // inset is 27 px on each side.
                    val inset = (size - scaledSize) / 2f
                    Canvas(padded).drawBitmap(
                        Bitmap.createScaledBitmap(avatar, scaledSize, scaledSize, true),
                        inset,
                        inset,
                        null,
                    )
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Failed to load shortcut avatar", error)
            null
        }
    }
}
