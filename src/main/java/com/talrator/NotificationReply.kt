/*
 * Keeps replies typed into notifications in a queue, stored as one JSON array string in private
 * shared preferences, until they are removed by id. persist appends to the array, pending reads it
 * and remove rewrites it without the matching entries. All three are synchronized on the object,
 * so read-modify-write runs within the process do not interleave.
 */
package com.talrator

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Durable outbox for native notification replies. */
object NotificationReply {
  const val ACTION_REPLY = "com.talrator.action.NOTIFICATION_REPLY"
  const val EXTRA_CONVERSATION_ID = "com.talrator.extra.REPLY_CONVERSATION_ID"
  const val EXTRA_TARGET_PROFILE_ID = "com.talrator.extra.REPLY_TARGET_PROFILE_ID"
  const val EXTRA_NOTIFICATION_TAG = "com.talrator.extra.REPLY_NOTIFICATION_TAG"
  const val KEY_TEXT = "reply_text"

  private const val PREFS_NAME = "hookr_notification_replies"
  private const val PREF_PENDING = "pending"

  @Synchronized
  fun persist(context: Context, reply: JSONObject) {
    // Appends without checking ids, so persisting the same reply twice stores two entries.
    val pending = pending(context).put(reply)
    prefs(context).edit().putString(PREF_PENDING, pending.toString()).apply()
  }

  @Synchronized
  fun pending(context: Context): JSONArray {
    val raw = prefs(context).getString(PREF_PENDING, null)
    // A missing or unparsable stored value reads as an empty array, and the next write replaces
    // it.
    return raw?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
  }

  @Synchronized
  fun remove(context: Context, id: String) {
    val source = pending(context)
    val retained = JSONArray()
    for (index in 0 until source.length()) {
      // Entries that are not objects are skipped here and so are dropped when the array is
      // rewritten.
      val item = source.optJSONObject(index) ?: continue
      if (item.optString("id") != id) retained.put(item)
    }
    prefs(context).edit().putString(PREF_PENDING, retained.toString()).apply()
  }

  private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
