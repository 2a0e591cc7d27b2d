/*
 * Delivers pushes straight to HookrMessagingService, with the activity paused, and checks which
 * tag, channel and title the resulting card gets. One test covers taps and the repeat window. The
 * other covers how the "action" URI's parameters choose the card's key.
 */
package com.talrator

import android.app.NotificationManager
import androidx.core.app.NotificationCompat.MessagingStyle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The payload keys that pick a card's channel, key and title. */
@RunWith(RobolectricTestRunner::class)
class NotificationKeysTest {
    private val host = TestHost()
    /**
     * One service instance serves every push in a test.
     */
    private val service = Robolectric.buildService(HookrMessagingService::class.java).create().get()

    @Test
    fun tapPostsOnTheTapsChannelUnderTheSenderOnceWithinTheWindow() {
        host.controller.pause()
        // A push carries only strings: "true" is a tap.
        fun tap(id: String) = service.onMessageReceived(RemoteMessage(mapOf("notificationId" to id, "isTap" to "true", "senderId" to "keys-tapper", "senderName" to "Cy")))
        tap("keys-t1")
        val card = host.posted().single()
        assertEquals(listOf("keys-tapper", "hookr_taps_notifications", "Taps"),
            listOf(card.tag, card.notification.channelId, MessagingStyle.extractMessagingStyleFromNotification(card.notification)!!.conversationTitle))

        // The shade is emptied so that the check below sees only what the second tap posts.
        host.context.getSystemService(NotificationManager::class.java).cancelAll()
        tap("keys-t2")
        assertTrue(host.posted().isEmpty())
    }

    @Test
    fun pushActionNamesTheConversationAndTheSender() {
        host.controller.pause()
        fun push(id: String, action: String) =
            service.onMessageReceived(RemoteMessage(mapOf("notificationId" to id, "senderName" to "Di", "bodyText" to "yo", "action" to action)))
        // A bare segment is not a conversation id.
        push("keys-n1", "app://chat?keys-bare&conversationId=keys-c1&senderId=keys-s1")
        // Without a conversation the action's sender keys the card.
        push("keys-n2", "app://chat?senderId=keys-s2")
        // keys-n1 is keyed by its conversationId parameter. keys-n2, which has no conversation, is
        // keyed "chat:sender:<senderId>".
        assertEquals(setOf("chat:keys-c1", "chat:sender:keys-s2"), host.posted().map { it.tag }.toSet())
    }
}
