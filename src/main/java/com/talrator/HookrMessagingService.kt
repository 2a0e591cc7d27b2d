package com.talrator

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/** Turns each push into a notification; a re-delivered push is dropped. */
class HookrMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val rawData = JSONObject(message.data)
        val notificationId = NotificationPoster.normalizeNullableString(rawData.optString("notificationId"))
        if (notificationId != null && NotificationPoster.isDuplicatePush(notificationId)) return
        // The data map's keys are the payload's own keys; rawData keeps the whole map.
        val payload = JSONObject(message.data).put("rawData", rawData)
        if (payload.optString("previewImageUrl").isBlank()) {
            val serialized = runCatching { JSONObject(rawData.optString("message")) }.getOrNull()
            val body = serialized?.let { runCatching { JSONObject(it.optString("body")) }.getOrNull() }
            NotificationPoster.extractMessagePreviewImageUrl(body, serialized?.optString("type"))
                ?.let { payload.put("previewImageUrl", it) }
        }
        NotificationPoster.postNotification(this, payload)
    }
}
