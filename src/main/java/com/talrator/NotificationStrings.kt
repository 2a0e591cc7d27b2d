/*
 * Resolves notification text by key. Templates synced as a JSON object take precedence over
 * bundled English fallbacks. update parses and stores a new set, syncedStrings loads the stored
 * copy lazily into memory, get formats whichever template works, and text never returns null. A
 * key is resolvable only if it appears in the fallback maps, so a synced entry whose key has no
 * bundled fallback is never used.
 */
package com.talrator

import android.content.Context
import android.util.Log
import java.util.Locale
import org.json.JSONObject

/**
 * Native notification strings. The synced strings are cached on disk and
 * fall back to bundled English text.
 */
object NotificationStrings {
  /**
   * These keys index both the bundled fallback maps and the synced JSON object.
   */
  const val REPLY = "REPLY"
  const val REPLY_HINT = "REPLY_HINT"
  const val REPLY_QUEUED = "REPLY_QUEUED"
  const val REPLY_FAILED = "REPLY_FAILED"
  const val TAPS_TITLE = "TAPS_TITLE"
  const val SOMEONE = "SOMEONE"
  const val GENERIC_MESSAGE = "GENERIC_MESSAGE"
  const val OPEN_PROFILE = "OPEN_PROFILE"
  const val MESSAGE_REACTION_NO_NAME = "CHAT_MESSAGE_REACTION_NO_NAME_NOTIFICATION_BODY"

  /**
   * This preferences file is separate from the one the reply outbox uses.
   */
  private const val PREFS_NAME = "hookr_notification_strings"
  private const val PREF_STRINGS = "strings"

  private val OWN_FALLBACKS = mapOf(
    SOMEONE to "Someone",
    GENERIC_MESSAGE to "Sent you a message",
    OPEN_PROFILE to "Open profile",
    REPLY to "Reply",
    REPLY_HINT to "Message",
    REPLY_QUEUED to "Sends when you open the app",
    REPLY_FAILED to "Not sent",
    TAPS_TITLE to "Taps",
    MESSAGE_REACTION_NO_NAME to "Reacted to your message",
    // Self-update keys
    ApkUpdateService.DOWNLOADING to "Downloading update\u2026",
    ApkUpdateService.VERIFYING to "Checking update\u2026",
    ApkUpdateService.READY_TITLE to "Update ready",
    ApkUpdateService.READY_BODY to "Tap to install",
    ApkUpdateService.PERMISSION_BODY to "Tap to allow installing the update",
    ApkUpdateService.FAILED_TITLE to "Update failed",
    ApkUpdateService.FAILED_BODY to "Tap to open the app and try again",
  )

  // Chat push bodies
  private val CHAT_FALLBACKS = mapOf(
    "TAP_NOTIFICATION_BODY" to "Tapped you",
    "CHAT_IMAGE_NOTIFICATION_BODY" to "Sent you a picture",
    "CHAT_EXPIRING_IMAGE_NOTIFICATION_BODY" to "Sent you an expiring image",
    "CHAT_GIF_NOTIFICATION_BODY" to "Sent you a GIF",
    "CHAT_LOCATION_NOTIFICATION_BODY" to "Sent you their location",
    "CHAT_AUDIO_NOTIFICATION_BODY" to "Sent you an audio message",
    "CHAT_VIDEO_NOTIFICATION_BODY" to "Sent you a video",
    "CHAT_ALBUM_NOTIFICATION_BODY" to "Shared their album",
    "CHAT_ALBUM_CONTENT_REACTION_NOTIFICATION_BODY" to "Liked your album content",
    "CHAT_PROFILE_LINK_NOTIFICATION_BODY" to "Shared a profile with you",
    "CHAT_PROFILE_LINK_REQUEST_NOTIFICATION_BODY" to "Wants to connect with you",
    "CHAT_PROFILE_LINK_ACCEPTED_NOTIFICATION_BODY" to "Accepted your connection request",
    "CHAT_PROFILE_PARTNER_REQUEST_NOTIFICATION_BODY" to "Wants to be your partner",
    "CHAT_PROFILE_PARTNER_ACCEPTED_NOTIFICATION_BODY" to "Accepted your partner request",
    "CHAT_ISSUE_RESPONSE_NOTIFICATION_BODY" to "Replied to your issue",
    "CHAT_BLOCKED_NOTIFICATION_BODY" to "Blocked you",
    "CHAT_GROUP_INVITE_NOTIFICATION_BODY" to "Invited you to the group “%1\$s”",
    "CHAT_MESSAGE_REACTION_NOTIFICATION_BODY" to "%1\$s reacted to your message",
  )

  // System notifications
  val SYSTEM_FALLBACKS = mapOf(
    "FAVORITE_ONLINE_NOTIFICATION_TITLE" to "Your favorite is online\u2026",
    "FAVORITE_ONLINE_NOTIFICATION_BODY" to "Say hello before they log off.",
    "MULTIPLE_FAVORITES_ONLINE_NOTIFICATION_TITLE" to "You\u2019ve got favorites\u2026",
    "MULTIPLE_FAVORITES_ONLINE_NOTIFICATION_BODY" to "Online right now. Take your pick.",
    "TAPPED_ONLINE_NOTIFICATION_TITLE" to "Your tap just came online\u2026",
    "TAPPED_ONLINE_NOTIFICATION_BODY" to "You made the first move. Now say hello.",
    "MEDIA_RECIPIENT_ONLINE_NOTIFICATION_TITLE" to "The guy you sent pics to\u2026",
    "MEDIA_RECIPIENT_ONLINE_NOTIFICATION_BODY" to "Is online now. Pick up where you left off.",
    "UNREAD_CHATS_NOTIFICATION_TITLE" to "New chats waiting.",
    "UNREAD_CHATS_NOTIFICATION_BODY" to "Go see who messaged. Ball's in your court.",
    "PREP_DAILY_REMINDER_NOTIFICATION_TITLE" to "Daily reminder",
    "PREP_DAILY_REMINDER_NOTIFICATION_BODY" to "Time for today's dose.",
    "PREP_PLUS24_REMINDER_NOTIFICATION_TITLE" to "Reminder",
    "PREP_PLUS24_REMINDER_NOTIFICATION_BODY" to "Your +24h dose is due.",
    "PREP_PLUS48_REMINDER_NOTIFICATION_TITLE" to "Reminder",
    "PREP_PLUS48_REMINDER_NOTIFICATION_BODY" to "Your +48h dose is due — the last one.",
    "VIEWED_PROFILE_NOTIFICATION_TITLE" to "You\u2019re getting views\u2026",
    "VIEWED_PROFILE_NOTIFICATION_BODY" to
      "See who\u2019s checking you out. Your views are unlocked for 24 hours.",
    "ALBUM_UPDATE_TITLE" to "Your favorite just updated their album \uD83D\uDC40",
    "ALBUM_UPDATE_NAMED_TITLE" to "",
    "ALBUM_UPDATE_BODY" to "Tap to view",
    "ALBUM_UPDATE_NAMED_BODY" to "Your favorite %1\$s just updated their album \uD83D\uDC40",
    // Right Now tab
    "RIGHT_NOW_REQUEST_NOTIFICATION_TITLE" to "",
    "RIGHT_NOW_REQUEST_NOTIFICATION_BODY" to "%1\$s request received",
    "RIGHT_NOW_REQUEST_APPROVED_NOTIFICATION_TITLE" to "",
    "RIGHT_NOW_REQUEST_APPROVED_NOTIFICATION_BODY" to "%1\$s request accepted",
    "RIGHT_NOW_GROUP_JOINED_NOTIFICATION_BODY" to "Joined your group session",
  )

  /**
   * Kotlin map addition lets the right-hand map win on a duplicate key, so SYSTEM_FALLBACKS
   * overrides CHAT_FALLBACKS, which overrides OWN_FALLBACKS.
   */
  private val FALLBACKS = OWN_FALLBACKS + CHAT_FALLBACKS + SYSTEM_FALLBACKS

  /**
   * Null means nothing has been loaded yet. Volatile makes a set made by update on one thread
   * visible to readers on others.
   */
  @Volatile
  private var synced: JSONObject? = null

  /**
   * Invalid JSON is logged and leaves both the stored copy and the in-memory copy untouched.
   */
  fun update(context: Context, json: String) {
    try {
      val parsed = JSONObject(json)
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit()
          .putString(PREF_STRINGS, parsed.toString())
          .apply()
      // The memory copy is replaced right away, so later lookups use the new strings without
      // rereading disk.
      synced = parsed
      Log.d("FCM", "NotificationStrings updated (${parsed.length()} keys)")
    } catch (error: Exception) {
      Log.e("FCM", "Failed to parse notification strings", error)
    }
  }

  private fun syncedStrings(context: Context): JSONObject {
    // Once loaded, even as an empty object, the cache is never reread from disk, so only update
    // changes it afterwards.
    synced?.let { return it }
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val loaded = prefs.getString(PREF_STRINGS, null)
        ?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?: JSONObject()
    synced = loaded
    return loaded
  }

  /**
   * Formats the synced template for [key] with [args]; a blank or failing
   * synced template falls back to the bundled English one. Null for unknown keys.
   */
  fun get(
    context: Context,
    key: String,
    args: List<Any> = emptyList(),
  ): String? {
    // An unknown key returns null before the synced strings are loaded at all.
    val fallback = FALLBACKS[key] ?: return null
    // A key that is absent from the synced JSON, or whose value is blank, counts as having no
    // synced template.
    val template = syncedStrings(context).optString(key).takeIf { it.isNotBlank() }
    if (template != null) {
      // The synced template is formatted with the device locale. A malformed or unmatched format,
      // such as a %1$s with no args, throws and falls through to the bundled template.
      runCatching { String.format(Locale.getDefault(), template, *args.toTypedArray()) }
          .onSuccess { return it }
    }
    // Example: for RIGHT_NOW_REQUEST_NOTIFICATION_BODY with args ["Top"], this gives "Top request
    // received". With no args the format throws, so the raw template is returned, still containing
    // %1$s. Extra args beyond the placeholders are ignored by String.format.
    return runCatching { String.format(Locale.US, fallback, *args.toTypedArray()) }
        .getOrElse { fallback }
  }

  /**
   * Passes no args, so a key whose templates need one comes back unformatted through the fallback
   * path in get.
   */
  fun text(context: Context, key: String): String {
    val resolved = get(context, key)
    if (resolved == null) {
      // An unknown key is returned as the text itself, so callers always get something to show.
      return key
    }
    return resolved
  }
}
