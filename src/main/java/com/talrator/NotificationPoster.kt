package com.talrator

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.util.Log
import android.util.LruCache
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.IconCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

object NotificationPoster {
  private const val TAG = "NotificationPoster"
  private val PUBLIC_MEDIA_BASE_URL = BuildConfig.MEDIA_BASE_URL.trimEnd('/')
  private const val DEDUP_WINDOW_MS = 45_000L
  private val recentlyNotifiedKeys = LinkedHashMap<String, Long>()
  // Upper bound on how many messages a single conversation notification renders.
  private const val CONVERSATION_LINES_MAX = 8

  // Messages and taps already surfaced while the app was in the foreground, so a late push for
  // them is dropped. Keyed by messageId, or by the tap key for taps.
  private const val FOREGROUND_SEEN_MESSAGES_MAX = 500
  private const val FOREGROUND_SEEN_TAP_WINDOW_MS = 15 * 60 * 1000L
  const val NOTIFICATION_INSTANCE_ID = 1
  private val foregroundSeenMessageIds = object : LinkedHashMap<String, Unit>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?): Boolean {
      return size > FOREGROUND_SEEN_MESSAGES_MAX
    }
  }
  private val foregroundSeenTaps = LinkedHashMap<String, Long>()

  /** Line key stored in the extras of each messaging-style message. */
  private const val EXTRA_LINE_KEY = "com.talrator.extra.LINE_KEY"
  // Server message id and from-me flag of a line, stored next to its key.
  private const val EXTRA_LINE_MESSAGE_ID = "com.talrator.extra.LINE_MESSAGE_ID"
  private const val EXTRA_LINE_FROM_ME = "com.talrator.extra.LINE_FROM_ME"
  // Push id and sender id stamped on a card's extras, so it can be withdrawn later.
  private const val EXTRA_PUSH_NOTIFICATION_ID = "com.talrator.extra.PUSH_NOTIFICATION_ID"
  private const val EXTRA_SENDER_ID = "com.talrator.extra.SENDER_ID"

  /** A message line on a conversation/tap card. */
  data class Line(
    val key: String,
    val text: CharSequence,
    val timestamp: Long,
    val dataMimeType: String?,
    val dataUri: Uri?,
    val fromMe: Boolean = false,
    val messageId: String? = null,
  )

  private val postLock = Any()

  // Suppresses a key that was already posted within DEDUP_WINDOW_MS.
  @Synchronized
  private fun shouldSuppressAsDuplicate(key: String): Boolean {
    val now = System.currentTimeMillis()
    recentlyNotifiedKeys.entries.removeAll { (now - it.value) >= DEDUP_WINDOW_MS }
    if (recentlyNotifiedKeys.containsKey(key)) {
      return true
    }
    recentlyNotifiedKeys[key] = now
    return false
  }

  /** A message was shown while the app is in the foreground. */
  @Synchronized
  fun markMessageSeenInForeground(messageId: String) {
    foregroundSeenMessageIds[messageId] = Unit
  }

  /** A tap was shown while the app is in the foreground. */
  @Synchronized
  fun markTapSeenInForeground(senderId: String) {
    val now = System.currentTimeMillis()
    foregroundSeenTaps.entries.removeAll { (now - it.value) >= FOREGROUND_SEEN_TAP_WINDOW_MS }
    foregroundSeenTaps[senderId] = now
  }

  /**
   * True when a late push refers to a message already surfaced while the app was open, or to a tap
   * shown within [FOREGROUND_SEEN_TAP_WINDOW_MS].
   */
  @Synchronized
  private fun wasSeenInForeground(messageId: String?, tapKey: String?): Boolean {
    if (messageId != null && foregroundSeenMessageIds.containsKey(messageId)) return true
    if (tapKey == null) return false
    val seenAt = foregroundSeenTaps[tapKey] ?: return false
    return (System.currentTimeMillis() - seenAt) < FOREGROUND_SEEN_TAP_WINDOW_MS
  }

  // Recently seen push ids, so a re-delivered push is recognised.
  private val seenPushNotificationIds = object : LinkedHashMap<String, Unit>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?): Boolean {
      return size > 200
    }
  }

  @Synchronized
  fun isDuplicatePush(notificationId: String): Boolean = seenPushNotificationIds.put(notificationId, Unit) != null

  /** Withdraw the line or card of a push the server has withdrawn. */
  fun withdrawPushNotification(context: Context, notificationId: String) {
    synchronized(postLock) {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      var cancelled = 0
      manager.activeNotifications.forEach { posted ->
        // The push's own line carries its notificationId as line key: drop just it.
        if (removeLine(context, posted, notificationId)) {
          cancelled++
        } else if (posted.notification.extras.getString(EXTRA_PUSH_NOTIFICATION_ID) == notificationId) {
          // The card itself is stamped with the push id: withdraw the whole notification.
          cancelled++
          manager.cancel(posted.tag, posted.id)
        }
      }
      Log.d(TAG, "Withdrew $cancelled notification(s) for notificationId=$notificationId")
    }
  }

  /** Withdraw an unsent message from its conversation card. */
  fun withdrawConversationLine(context: Context, conversationId: String, messageId: String) {
    synchronized(postLock) {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val tag = chatNotificationTag(conversationId)
      val posted = manager.activeNotifications
        .firstOrNull { it.tag == tag && it.id == NOTIFICATION_INSTANCE_ID }
        ?: return
      // Rewrite the card in place without the line; a card whose lines don't hold it is cancelled whole.
      if (!removeLine(context, posted, messageId)) {
        manager.cancel(posted.tag, posted.id)
      }
      Log.d(TAG, "Withdrew unsent message=$messageId from conversation=$conversationId")
    }
  }

  /**
   * Remove the message line whose [EXTRA_LINE_KEY] or [EXTRA_LINE_MESSAGE_ID] equals [key] from an
   * active card. Returns true if the line lived in this card's style, so the caller can leave
   * unrelated cards untouched. Cancels the card when no other line remains. Caller must hold
   * [postLock].
   */
  private fun removeLine(
    context: Context,
    posted: StatusBarNotification,
    key: String,
  ): Boolean {
    val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted.notification)
      ?: return false
    val lines = linesOf(style)
    val remaining = lines.filterNot { it.key == key || it.messageId == key }
    if (remaining == lines) return false

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val peer = style.messages.firstNotNullOfOrNull { it.person }
    if (remaining.isEmpty() || peer == null) {
      manager.cancel(posted.tag, posted.id)
    } else {
      val updated = NotificationCompat.Builder(context, posted.notification)
        .setStyle(styleOf(style.user, peer, remaining))
        .setWhen(remaining.last().timestamp)
        .setOnlyAlertOnce(true)
        .build()
      manager.notify(posted.tag, posted.id, updated)
    }
    return true
  }

  /** Our recorded lines, in the order they were written; messages without a line key are skipped. */
  private fun linesOf(style: NotificationCompat.MessagingStyle): List<Line> =
    style.messages.mapNotNull { message ->
      val key = message.extras.getString(EXTRA_LINE_KEY) ?: return@mapNotNull null
      Line(
        key = key,
        text = message.text ?: "",
        timestamp = message.timestamp,
        dataMimeType = message.dataMimeType,
        dataUri = message.dataUri,
        fromMe = message.extras.getBoolean(EXTRA_LINE_FROM_ME, false),
        messageId = message.extras.getString(EXTRA_LINE_MESSAGE_ID),
      )
    }

  /**
   * [existing] with [added] appended, oldest first, keeping only the most recent lines. Unchanged
   * when the line is already present, so callers can skip a redundant re-post.
   */
  internal fun appendLines(existing: List<Line>, added: Line): List<Line> {
    // Also match by messageId: the same message can arrive under different line keys.
    val alreadyShown = existing.any {
      it.key == added.key || (added.messageId != null && it.messageId == added.messageId)
    }
    if (alreadyShown) return existing
    return (existing + added)
      .sortedBy { it.timestamp }
      .takeLast(CONVERSATION_LINES_MAX)
  }

  private fun styleOf(me: Person, peer: Person, lines: List<Line>): NotificationCompat.MessagingStyle {
    var style = NotificationCompat.MessagingStyle(me).setGroupConversation(false)
    lines.forEach { line ->
      // A null sender marks the message as the user's own.
      val entry = NotificationCompat.MessagingStyle.Message(
        line.text,
        line.timestamp,
        if (line.fromMe) null else peer,
      )
      entry.extras.putString(EXTRA_LINE_KEY, line.key)
      if (line.fromMe) entry.extras.putBoolean(EXTRA_LINE_FROM_ME, true)
      line.messageId?.let { entry.extras.putString(EXTRA_LINE_MESSAGE_ID, it) }
      val mimeType = line.dataMimeType
      val uri = line.dataUri
      if (mimeType != null && uri != null) entry.setData(mimeType, uri)
      style = style.addMessage(entry)
    }
    return style
  }

  /**
   * Append our own sent message to the open conversation card, with [note] as its sub text. No-op
   * while the card is gone.
   */
  fun appendReplyLine(
    context: Context,
    tag: String,
    key: String,
    text: String,
    note: String?,
  ) {
    updateConversationCard(context, tag, note) { lines ->
      appendLines(
        lines,
        Line(
          key = key,
          text = text,
          timestamp = System.currentTimeMillis(),
          dataMimeType = null,
          dataUri = null,
          fromMe = true,
        ),
      )
    }
  }

  /** A reply was not delivered: relabel its line. */
  fun markReplyFailed(context: Context, tag: String, key: String) {
    val failedPrefix = NotificationStrings.text(context, NotificationStrings.REPLY_FAILED)
    updateConversationCard(context, tag, null) { lines ->
      lines.map {
        if (it.key == key && it.fromMe) {
          it.copy(text = "$failedPrefix: ${it.text}")
        } else {
          it
        }
      }
    }
  }

  /** Re-post the card with its lines unchanged and no sub text. */
  fun refreshAfterReply(context: Context, tag: String) {
    updateConversationCard(context, tag, null) { it }
  }

  /** Rewrite an active MessagingStyle card's line list in place, preserving Person/addData/actions. */
  private fun updateConversationCard(
    context: Context,
    tag: String,
    note: String?,
    transform: (List<Line>) -> List<Line>,
  ) {
    synchronized(postLock) {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val posted = manager.activeNotifications.firstOrNull {
        it.tag == tag && it.id == NOTIFICATION_INSTANCE_ID
      } ?: return
      val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted.notification)
        ?: return
      val peer = style.messages.firstNotNullOfOrNull { it.person } ?: return
      val lines = transform(linesOf(style))
      if (lines.isEmpty()) return
      val updated = NotificationCompat.Builder(context, posted.notification)
        .setStyle(styleOf(style.user, peer, lines))
        .setWhen(lines.last().timestamp)
        .setSubText(note)
        .setOnlyAlertOnce(true)
        .build()
      manager.notify(posted.tag, posted.id, updated)
    }
  }

  // Cancel every card of the conversation.
  fun withdrawConversation(context: Context, conversationId: String) {
    val tag = chatNotificationTag(conversationId)
    val cancelled = cancelActive(context) { it.tag == tag }
    Log.d(TAG, "Withdrew $cancelled notification(s) for conversation=$conversationId")
  }

  // Cancel every visible card for those senders.
  fun withdrawSenders(context: Context, senderIds: Set<String>) {
    val cancelled = cancelActive(context) { posted ->
      senderIds.contains(posted.notification.extras.getString(EXTRA_SENDER_ID)) ||
        // Cards without the stamped sender id are matched by their tag.
        senderIds.any { posted.tag == it || posted.tag == "chat:sender:$it" }
    }
    Log.d(TAG, "Withdrew $cancelled notification(s) for senders=$senderIds")
  }

  private fun cancelActive(context: Context, matches: (StatusBarNotification) -> Boolean): Int {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val targets = manager.activeNotifications.filter(matches)
    targets.forEach { manager.cancel(it.tag, it.id) }
    return targets.size
  }

  private fun postSystemNotification(context: Context, payload: JSONObject) {
    val inForeground = MainActivity.inForeground
    if (inForeground && !MainActivity.foregroundNotificationsEnabled) {
      Log.d(TAG, "Suppressing system notification (foreground notifications disabled)")
      return
    }

    val rawData = payload.optJSONObject("rawData")
    val fallbackTitle = context.getString(AppDisguise.currentDisguise(context).labelRes)
    val title = payload.optString("systemTitle").trim().ifBlank { fallbackTitle }
    val bodyText = payload.optString("bodyText").trim()
    val tagKey = normalizeNullableString(rawData?.optString("notificationId"))
      ?: "${payload.optString("growthType")}:${payload.optString("senderId")}:$title"
    val systemKey = "system:$tagKey"
    val requestCode = systemKey.hashCode()

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val systemChannelId = AppDisguise.ACTIVITY_CHANNEL_ID
    manager.createNotificationChannel(
      NotificationChannel(
        systemChannelId,
        AppDisguise.currentDisguise(context).activityChannelName,
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = "Favorites online, profile views and other activity"
      },
    )

    val openIntent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
      data = Uri.parse("hookr-notification://open/${Uri.encode(systemKey)}/default")
      putExtra("push_payload", payload.toString())
    }
    val openPendingIntent = PendingIntent.getActivity(
      context,
      requestCode,
      openIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    val builder = NotificationCompat.Builder(context, systemChannelId)
      .setSmallIcon(AppDisguise.currentDisguise(context).notificationIconRes)
      .addExtras(AppDisguise.notificationExtras(context))
      .setColor(Color.TRANSPARENT)
      .setColorized(false)
      .setContentTitle(title)
      .setContentText(bodyText.ifBlank { null })
      .setStyle(NotificationCompat.BigTextStyle().bigText(bodyText))
      .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
      .setAutoCancel(true)
      .setContentIntent(openPendingIntent)
      .setWhen(payload.optLong("sentAt", 0L).takeIf { it > 0L } ?: System.currentTimeMillis())
      .addExtras(
        Bundle().apply {
          putString(EXTRA_PUSH_NOTIFICATION_ID, normalizeNullableString(rawData?.optString("notificationId")))
          putString(EXTRA_SENDER_ID, normalizeNullableString(payload.optString("senderId")))
        },
      )

    val avatarBitmap = loadSenderAvatarBitmap(rawData)
    if (avatarBitmap != null) {
      builder.setLargeIcon(circleCrop(scaleBitmapIfNeeded(avatarBitmap, 128)))
    }

    manager.notify(systemKey, NOTIFICATION_INSTANCE_ID, builder.build())
    Log.d(TAG, "System notification posted key=$systemKey type=${payload.optString("growthType")}")
  }

  // Posts a chat or tap card for a push or realtime payload; system payloads go to a plain card.
  fun postNotification(context: Context, payload: JSONObject) {
    if (payload.optBoolean("isSystem", false)) {
      postSystemNotification(context, payload)
      return
    }
    val senderName = normalizeSenderName(context, payload.optString("senderName"))
    val bodyText = payload.optString("bodyText").ifBlank { NotificationStrings.text(context, NotificationStrings.GENERIC_MESSAGE) }
    val isTap = payload.optBoolean("isTap", false)
    val rawData = payload.optJSONObject("rawData")
    val conversationId = normalizeNullableString(payload.optString("conversationId"))
      ?: extractConversationId(rawData)
    val tagKey = resolveNotificationKey(isTap, conversationId, senderName, rawData)
    val fromRealtimeBridge = payload.optString("source") == "realtime"

    if (!fromRealtimeBridge && MainActivity.inForeground) {
      Log.d(TAG, "Suppressing push notification (app visible, realtime bridge covers it)")
      return
    }

    // Drop a late push for a message or tap the open app already showed.
    val messageId = normalizeNullableString(payload.optString("messageId"))
    if (!fromRealtimeBridge && wasSeenInForeground(messageId, if (isTap) tagKey else null)) {
      Log.d(TAG, "Suppressing late push (already seen in the app) key=$tagKey messageId=$messageId")
      return
    }

    if (isTap && shouldSuppressAsDuplicate(tagKey)) {
      Log.d(TAG, "Suppressing notification (already shown via other channel) key=$tagKey")
      return
    }
    val sentAt = payload.optLong("sentAt", 0L).takeIf { it > 0L }
    val messageTimestamp = sentAt ?: System.currentTimeMillis()
    // Per-message identity, not per-card: re-delivery is then an idempotent re-add, and
    // consecutive pushes from one sender stack instead of overwriting each other.
    val messageKey = normalizeNullableString(
      if (fromRealtimeBridge) payload.optString("messageId") else rawData?.optString("notificationId"),
    ) ?: messageTimestamp.toString()

    val categoryEnabled = if (isTap) MainActivity.tapNotificationsEnabled else MainActivity.chatNotificationsEnabled
    if (!categoryEnabled) {
      Log.d(TAG, "Suppressing notification (category disabled)")
      return
    }

    if (MainActivity.inForeground && !MainActivity.foregroundNotificationsEnabled) {
      Log.d(TAG, "Suppressing notification (foreground notifications disabled)")
      return
    }

    val onMatchingScreen = if (isTap) MainActivity.isOnTapsScreen() else MainActivity.isOnConversation(conversationId)
    if (onMatchingScreen) {
      Log.d(TAG, "Suppressing notification (user on matching screen)")
      return
    }

    val channelId = if (isTap) AppDisguise.TAPS_CHANNEL_ID else AppDisguise.CHAT_CHANNEL_ID
    val requestCode = tagKey.hashCode()
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val messageSoundUri = AppDisguise.messageSoundUri(context)
    manager.createNotificationChannel(
      AppDisguise.messageChannel(context, AppDisguise.currentDisguise(context), isTap),
    )
    Log.d(
      TAG,
      "Using notification channel=$channelId notificationId=$requestCode key=$tagKey action=${if (isTap) "taps" else conversationId}",
    )

    val actionToOpen = payload.optString("action").ifBlank { null }
    val intent = openIntent(context, requestCode, tagKey, actionToOpen, payload, null)

    val avatarBitmap = getNotificationAvatarBitmap(context, rawData)
    val previewBitmap = loadMessagePreviewBitmap(payload.optString("previewImageUrl").trim().ifBlank { null })
    // Share the preview through the FileProvider so System UI can read it.
    val previewUri = previewBitmap?.let {
      sharePreviewWithSystemUi(context, payload.optString("previewImageUrl").trim(), it)
    }
    // MessagingStyle rejects an empty user name; a blank one shows no name on our own lines.
    val me = Person.Builder().setName(" ").build()
    val peer = Person.Builder()
      .setName(senderName)
      .setKey(normalizeNullableString(payload.optString("senderId")))
      .setIcon(IconCompat.createWithBitmap(avatarBitmap))
      .setImportant(true)
      .build()

    val builder = NotificationCompat.Builder(context, channelId)
      .setSmallIcon(AppDisguise.currentDisguise(context).notificationIconRes)
      .addExtras(AppDisguise.notificationExtras(context))
      .addPerson(peer)
      .setColor(Color.TRANSPARENT)
      .setColorized(false)
      .setLargeIcon(avatarBitmap)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(intent)
      .setTicker(bodyText)
      .setSound(messageSoundUri)

    builder.addExtras(
      Bundle().apply {
        if (isTap) putString(EXTRA_PUSH_NOTIFICATION_ID, normalizeNullableString(rawData?.optString("notificationId")))
        putString(EXTRA_SENDER_ID, normalizeNullableString(payload.optString("senderId")))
      },
    )

    // Chat cards with a known sender get a reply action (when the conversation is known) and a
    // profile action.
    val actionSenderId = normalizeNullableString(payload.optString("senderId"))
    if (!isTap && actionSenderId != null) {
      if (conversationId != null) {
        builder.addAction(replyAction(context, tagKey, conversationId, actionSenderId))
      }
      builder.addAction(
        NotificationCompat.Action.Builder(
          R.drawable.ic_notification_action_profile,
          NotificationStrings.text(context, NotificationStrings.OPEN_PROFILE),
          openIntent(context, requestCode, tagKey, actionToOpen, payload, "profile"),
        ).build(),
      )
    }

    val line = Line(
      key = messageKey,
      text = bodyText,
      timestamp = messageTimestamp,
      dataMimeType = previewUri?.let { "image/jpeg" },
      dataUri = previewUri,
      messageId = messageId,
    )

    // Chat lines are appended to the card already shown for this tag; a line already present is
    // not posted again.
    synchronized(postLock) {
      val existing = if (isTap) {
        emptyList<Line>()
      } else {
        val posted = manager.activeNotifications.firstOrNull {
          it.tag == tagKey && it.id == NOTIFICATION_INSTANCE_ID
        }
        posted?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it.notification) }
          ?.let(::linesOf) ?: emptyList()
      }
      val lines = appendLines(existing, line)
      if (lines == existing) {
        Log.d(TAG, "Suppressing notification (line already shown) key=$tagKey")
        return
      }

      // The preview image rides along as the line's own image data.
      val style = styleOf(me, peer, lines).setConversationTitle(
        if (isTap) NotificationStrings.text(context, NotificationStrings.TAPS_TITLE) else null,
      )
      builder
        .setStyle(style)
        .setWhen(lines.last().timestamp)
      val notification = builder.build()
      manager.notify(tagKey, NOTIFICATION_INSTANCE_ID, notification)
      Log.d(TAG, "Local notification posted successfully key=$tagKey lines=${lines.size}")
    }
  }

  private fun openIntent(
    context: Context,
    requestCode: Int,
    tagKey: String,
    actionToOpen: String?,
    payload: JSONObject,
    openTarget: String?,
  ): PendingIntent = PendingIntent.getActivity(
    context,
    requestCode,
    Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
      data = Uri.parse("hookr-notification://open/${Uri.encode(tagKey)}/${openTarget ?: "default"}")
      if (actionToOpen != null) putExtra("action", actionToOpen)
      // The open target also rides inside the payload so the activity knows which screen to show.
      val launchPayload = if (openTarget == null) payload else JSONObject(payload.toString()).put("openTarget", openTarget)
      putExtra("push_payload", launchPayload.toString())
    },
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  // Direct reply straight from the card, handled by a broadcast receiver.
  private fun replyAction(
    context: Context,
    tag: String,
    conversationId: String,
    targetProfileId: String,
  ): NotificationCompat.Action {
    val replyIntent = Intent(context, NotificationReplyReceiver::class.java).apply {
      action = NotificationReply.ACTION_REPLY
      data = Uri.parse("hookr-notification://reply/${Uri.encode(tag)}")
      putExtra(NotificationReply.EXTRA_NOTIFICATION_TAG, tag)
      putExtra(NotificationReply.EXTRA_CONVERSATION_ID, conversationId)
      putExtra(NotificationReply.EXTRA_TARGET_PROFILE_ID, targetProfileId)
    }
    val pendingIntent = PendingIntent.getBroadcast(
      context,
      tag.hashCode(),
      replyIntent,
      // Mutable is required so the system can attach RemoteInput results to the intent.
      PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val remoteInput = RemoteInput.Builder(NotificationReply.KEY_TEXT)
      .setLabel(NotificationStrings.text(context, NotificationStrings.REPLY_HINT))
      .build()
    return NotificationCompat.Action.Builder(
      R.drawable.ic_notification_action_reply,
      NotificationStrings.text(context, NotificationStrings.REPLY),
      pendingIntent,
    )
      .addRemoteInput(remoteInput)
      .setAllowGeneratedReplies(false)
      .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
      .setShowsUserInterface(false)
      .build()
  }

  private fun sharePreviewWithSystemUi(
    context: Context,
    previewImageUrl: String,
    previewBitmap: Bitmap,
  ): Uri? {
    val uri = try {
      val directory = File(context.cacheDir, PREVIEW_DIR).apply { mkdirs() }
      val cacheFile = File(directory, "${previewImageUrl.hashCode().toUInt().toString(16)}.jpg")
      if (!cacheFile.exists()) {
        cacheFile.outputStream().use { output ->
          previewBitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
        }
        directory.listFiles()?.sortedByDescending { it.lastModified() }?.drop(PREVIEW_FILES_MAX)?.forEach {
          it.delete()
        }
      }
      FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", cacheFile)
    } catch (error: Exception) {
      Log.w(TAG, "Failed to share message preview with System UI", error)
      return null
    }
    return try {
      context.grantUriPermission(SYSTEM_UI_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      uri
    } catch (error: Exception) {
      Log.w(TAG, "Failed to share message preview with System UI", error)
      null
    }
  }

  private fun getNotificationAvatarBitmap(context: Context, rawData: JSONObject?): Bitmap {
    val avatarBitmap = loadSenderAvatarBitmap(rawData)
    if (avatarBitmap != null) {
      return circleCrop(scaleBitmapIfNeeded(avatarBitmap, 128))
    }

    val placeholder = BitmapFactory.decodeResource(context.resources, R.drawable.blank_profile)
      ?: Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
    return circleCrop(
      scaleBitmapIfNeeded(
        makeBlackPixelsTransparent(placeholder),
        128,
      ),
    )
  }

  private fun circleCrop(source: Bitmap): Bitmap {
    val dimension = minOf(source.width, source.height)
    val output = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val radius = dimension / 2f
    canvas.drawCircle(radius, radius, radius, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(source, -((source.width - dimension) / 2f), -((source.height - dimension) / 2f), paint)
    return output
  }

  internal fun scaleBitmapIfNeeded(source: Bitmap, maxPx: Int): Bitmap {
    if (source.width <= maxPx && source.height <= maxPx) return source
    val scale = maxPx.toFloat() / maxOf(source.width, source.height)
    val w = (source.width * scale).toInt().coerceAtLeast(1)
    val h = (source.height * scale).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(source, w, h, true)
  }

  private fun makeBlackPixelsTransparent(source: Bitmap): Bitmap {
    val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

    for (i in pixels.indices) {
      val pixel = pixels[i]
      val alpha = Color.alpha(pixel)
      if (alpha == 0) continue

      val red = Color.red(pixel)
      val green = Color.green(pixel)
      val blue = Color.blue(pixel)
      val isNearBlack = red < 28 && green < 28 && blue < 28
      if (isNearBlack) {
        pixels[i] = Color.TRANSPARENT
      }
    }

    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
  }

  private fun loadSenderAvatarBitmap(rawData: JSONObject?): Bitmap? {
    val avatarUrl = extractSenderAvatarUrl(rawData)
    if (avatarUrl.isNullOrBlank()) return null
    return downloadBitmap(avatarUrl, avatarCache, "sender avatar")
  }

  fun loadMessagePreviewBitmap(previewImageUrl: String?): Bitmap? {
    if (previewImageUrl.isNullOrBlank()) return null
    return downloadBitmap(previewImageUrl, previewCache, "message preview")
  }

  // Recently downloaded sender avatars, keyed by URL.
  private val avatarCache = LruCache<String, Bitmap>(10)

  // Recently downloaded message previews, keyed by URL.
  private val previewCache = LruCache<String, Bitmap>(5)

  // Preview files shared with System UI live in the cache directory, capped at PREVIEW_FILES_MAX.
  private const val PREVIEW_DIR = "notification_previews"
  private const val PREVIEW_FILES_MAX = 30
  private const val SYSTEM_UI_PACKAGE = "com.android.systemui"

  private fun downloadBitmap(url: String, cache: LruCache<String, Bitmap>, label: String): Bitmap? {
    cache.get(url)?.let { return it }
    return try {
      val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 3_000
        readTimeout = 3_000
        instanceFollowRedirects = true
        doInput = true
      }

      connection.connect()
      connection.inputStream.use {
        val bitmap = BitmapFactory.decodeStream(it)
        if (bitmap != null) cache.put(url, bitmap)
        bitmap
      }
    } catch (error: Exception) {
      Log.w(TAG, "Failed to load $label for notification", error)
      null
    }
  }

  private fun extractSenderAvatarUrl(rawData: JSONObject?): String? {
    if (rawData == null) return null

    val directCandidates = listOf(
      "senderAvatarUrl",
      "senderProfileImageUrl",
      "profileImageUrl",
      "thumbnailUrl",
      "imageUrl",
    )

    for (key in directCandidates) {
      val value = rawData.optString(key).trim()
      if (value.startsWith("http://") || value.startsWith("https://")) return value
    }

    val directHashCandidates = listOf(
      "senderProfileImageMediaHash",
      "profileImageMediaHash",
      "profileMediaHash",
      "imageHash",
      "photoHash",
      "mediaHash",
    )

    for (key in directHashCandidates) {
      val value = rawData.optString(key).trim()
      if (isMediaHash(value)) {
        return "$PUBLIC_MEDIA_BASE_URL/images/thumb/320x320/$value"
      }
    }

    val serializedMessage = rawData.optString("message").trim()
    if (serializedMessage.isNotEmpty()) {
      try {
        val nested = JSONObject(serializedMessage)
        val sender = nested.optJSONObject("sender")
        if (sender != null) {
          for (key in directCandidates) {
            val value = sender.optString(key).trim()
            if (value.startsWith("http://") || value.startsWith("https://")) return value
          }
          for (key in directHashCandidates) {
            val value = sender.optString(key).trim()
            if (isMediaHash(value)) {
              return "$PUBLIC_MEDIA_BASE_URL/images/thumb/320x320/$value"
            }
          }
        }
      } catch (_: Exception) {
        // Ignore invalid nested JSON; the caller falls back to the placeholder avatar.
      }
    }

    return null
  }

  /**
   * A notification-sized preview image for the message, or null if there isn't a usable one. Only
   * image and Giphy messages carry one.
   *
   * @param messageBody the decoded message JSON, or null
   * @param type the message type on the wire (e.g. "Image", "Giphy")
   * @return the image URL, or null to show no image
   */
  fun extractMessagePreviewImageUrl(messageBody: JSONObject?, type: String?): String? {
    if (messageBody == null) return null
    return when (type) {
      "Image" -> extractBodyMediaUrl(messageBody)
      "Giphy" -> extractGiphyPreviewUrl(messageBody)
      else -> null
    }
  }

  /**
   * An absolute URL from the body or its nested image object, otherwise a thumb URL built from a
   * media hash.
   */
  private fun extractBodyMediaUrl(body: JSONObject): String? {
    val directCandidates = listOf(
      "url", "imageUrl", "mediaUrl", "previewUrl", "thumbUrl", "signedUrl", "", "urlPath",
    )
    for (key in directCandidates) {
      val value = body.optString(key).trim()
      if (value.startsWith("http://") || value.startsWith("https://")) return value
    }

    val image = body.optJSONObject("image")
    if (image != null) {
      for (key in directCandidates) {
        val value = image.optString(key).trim()
        if (value.startsWith("http://") || value.startsWith("https://")) return value
      }
    }

    val mediaHashCandidates = listOf("imageHash", "mediaHash", "hash", "fileCacheKey")
    for (key in mediaHashCandidates) {
      val value = body.optString(key).trim()
      if (isMediaHash(value)) {
        return "$PUBLIC_MEDIA_BASE_URL/images/thumb/480x480/$value"
      }
    }

    return null
  }

  // Only absolute http(s) paths are used for a Giphy preview.
  private fun extractGiphyPreviewUrl(body: JSONObject): String? {
    val candidates = listOf("previewPath", "stillPath", "urlPath")
    for (key in candidates) {
      val value = body.optString(key).trim()
      if (value.startsWith("http://") || value.startsWith("https://")) return value
    }
    return null
  }

  private fun resolveNotificationKey(
    isTap: Boolean,
    conversationId: String?,
    senderName: String,
    rawData: JSONObject?,
  ): String {
    if (isTap) {
      val stableSenderKey = extractSenderStableId(rawData) ?: senderName.lowercase(Locale.ROOT)
      return stableSenderKey
    }

    // Prefer the conversation tag so every path for one conversation targets the same card; fall
    // back to the sender stable id so two contacts sharing a display name don't collide, and only
    // then to the name.
    if (!conversationId.isNullOrBlank()) return chatNotificationTag(conversationId)

    val stableSenderKey = extractSenderStableId(rawData)
    if (!stableSenderKey.isNullOrBlank()) return "chat:sender:$stableSenderKey"

    return "chat:name:${senderName.lowercase(Locale.ROOT)}"
  }

  // Tag of the per-conversation notification.
  fun chatNotificationTag(conversationId: String): String = "chat:$conversationId"

  fun normalizeNullableString(value: String?): String? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty() || trimmed.equals("null", ignoreCase = true)) return null
    return trimmed
  }

  fun normalizeSenderName(context: Context, value: String?): String {
    val trimmed = value?.trim().orEmpty()
    if (
      trimmed.isEmpty() ||
      trimmed.equals("null", ignoreCase = true) ||
      trimmed.equals("SOMEONE_TITLE", ignoreCase = true)
    ) {
      return NotificationStrings.text(context, NotificationStrings.SOMEONE)
    }
    return trimmed
  }

  fun queryParameter(action: String, name: String): String? {
    val query = action.substringAfter('?', "")
    val param = query
      .split('&')
      .firstOrNull { segment -> segment.substringBefore('=') == name }
      ?: return null

    val encoded = param.substringAfter('=', "")
    val decoded = runCatching {
      URLDecoder.decode(encoded, StandardCharsets.UTF_8.name())
    }.getOrDefault(encoded)

    return normalizeNullableString(decoded)
  }

  fun parseConversationAndSenderFromAction(action: String?): Pair<String?, String?> {
    val trimmed = normalizeNullableString(action) ?: return Pair(null, null)
    val query = trimmed.substringAfter('?', "")
    if (query.isEmpty()) return Pair(null, null)

    var conversationId: String? = null
    var senderId: String? = null

    query.split('&').forEach { part ->
      val key = part.substringBefore('=', "").trim()
      val rawValue = part.substringAfter('=', "").trim()
      val decoded = URLDecoder.decode(rawValue, StandardCharsets.UTF_8.name())
      when (key) {
        "conversationId" -> conversationId = normalizeNullableString(decoded)
        "senderId" -> senderId = normalizeNullableString(decoded)
      }
    }

    return Pair(conversationId, senderId)
  }

  private fun extractSenderStableId(rawData: JSONObject?): String? {
    if (rawData == null) return null

    val directKeys = listOf("senderProfileId", "senderId", "profileId", "fromProfileId", "authorProfileId")
    for (key in directKeys) {
      val value = normalizeNullableString(rawData.optString(key))
      if (!value.isNullOrBlank()) return value
    }

    val senderIdFromAction = parseConversationAndSenderFromAction(rawData.optString("action")).second
    if (!senderIdFromAction.isNullOrBlank()) return senderIdFromAction

    val serializedMessage = rawData.optString("message").trim()
    if (serializedMessage.isNotEmpty()) {
      try {
        val nested = JSONObject(serializedMessage)
        val sender = nested.optJSONObject("sender")
        if (sender != null) {
          for (key in directKeys) {
            val value = normalizeNullableString(sender.optString(key))
            if (!value.isNullOrBlank()) return value
          }
        }
      } catch (_: Exception) {
      }
    }

    return null
  }

  fun extractConversationId(rawData: JSONObject?): String? {
    if (rawData == null) return null

    val direct = normalizeNullableString(rawData.optString("conversationId"))
    if (!direct.isNullOrBlank()) return direct

    val fromAction = parseConversationAndSenderFromAction(rawData.optString("action")).first
    if (!fromAction.isNullOrBlank()) return fromAction

    val serializedMessage = rawData.optString("message").trim()
    if (serializedMessage.isNotEmpty()) {
      try {
        val nested = JSONObject(serializedMessage)
        val nestedConversationId = normalizeNullableString(nested.optString("conversationId"))
        if (!nestedConversationId.isNullOrBlank()) return nestedConversationId
      } catch (_: Exception) {
      }
    }

    return null
  }

  private fun isMediaHash(value: String): Boolean {
    if (value.isBlank()) return false
    if (value.length != 32 && value.length != 40 && value.length != 64) return false
    return value.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
  }
}
