/*
 * Handles the reply action from a message notification. It reads the notification tag, the
 * conversation and target profile ids and the typed text, then finishes the work on a background
 * thread kept alive by goAsync. A complete reply is saved to the NotificationReply outbox before
 * it is handed to MainActivity. The notification then gets the reply line, marked as queued when
 * that handoff returns false. Incomplete input only refreshes the notification.
 */
package com.talrator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import java.util.UUID
import org.json.JSONObject

class NotificationReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != NotificationReply.ACTION_REPLY) return
    // Without a tag there is no notification to update, so the broadcast is dropped before goAsync
    // is taken.
    val tag = intent.getStringExtra(NotificationReply.EXTRA_NOTIFICATION_TAG) ?: return
    val conversationId = intent.getStringExtra(NotificationReply.EXTRA_CONVERSATION_ID)
    val targetProfileId = intent.getStringExtra(NotificationReply.EXTRA_TARGET_PROFILE_ID)
    val results = RemoteInput.getResultsFromIntent(intent)
    // Whitespace-only input trims to empty and is handled like a missing reply.
    val text = results?.getCharSequence(NotificationReply.KEY_TEXT)?.toString()?.trim().orEmpty()
    // The pending result keeps the broadcast alive past onReceive and must be finished exactly
    // once, which the finally block does.
    val pendingResult = goAsync()

    Thread {
      try {
        if (text.isEmpty() || conversationId == null || targetProfileId == null) {
          NotificationPoster.refreshAfterReply(context, tag)
          return@Thread
        }
        val id = UUID.randomUUID().toString()
        val reply = JSONObject()
            .put("id", id)
            .put("conversationId", conversationId)
            .put("targetProfileId", targetProfileId)
            .put("text", text)
            .put("notificationTag", tag)
            .put("createdAt", System.currentTimeMillis())
        // Saving first keeps the reply in the outbox even if the handoff below throws.
        NotificationReply.persist(context, reply)
        val delivered = MainActivity.enqueueNotificationReply(reply.toString())
        // A null status means the reply line is shown without a queued note.
        val status = if (delivered) null
        else NotificationStrings.text(context, NotificationStrings.REPLY_QUEUED)
        NotificationPoster.appendReplyLine(context, tag, id, text, status)
        Log.d("FCM", "Notification reply queued id=$id conversation=$conversationId delivered=$delivered")
      } catch (error: Exception) {
        // Catching here keeps a failure from crashing the thread, while the finally still releases
        // the broadcast.
        Log.e("FCM", "Failed to handle notification reply", error)
      } finally {
        pendingResult.finish()
      }
    }.start()
  }
}
