/*
 * Starts the real MainActivity through TestHost and checks the routes into the app from outside.
 * These are plugin loading and channel names, a reply typed on a chat card, a push with an image,
 * image shares, and installer verdicts sent as broadcasts. Notification state is read back from
 * NotificationManager through card and MessagingStyle helpers. Event and reply queues are checked
 * alongside the cards.
 */
package com.talrator

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.content.FileProvider
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start and the ways in from outside: reply action, push, share and installer verdict. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var host: TestHost
    /**
     * A getter, so each use fetches the manager from the current host's context.
     */
    private val manager get() = host.context.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        // FileProvider caches its roots statically while each test gets a new data dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        host = TestHost()
    }

    /**
     * single throws unless exactly one posted notification has the tag.
     */
    private fun card(tag: String): Notification = host.posted().single { it.tag == tag }.notification

    private fun lines(tag: String) = MessagingStyle.extractMessagingStyleFromNotification(card(tag))!!.messages

    private fun subText(tag: String) = card(tag).extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()

    /** Types [text] into the card's reply field and sends it, as the shade does. */
    @Test
    fun startsFromTheLauncherWithBothPluginsAndNamedChannels() {
        // A fresh start has the "default" disguise, and a call to android-fs proves both plugins
        // loaded.
        assertEquals("default", host.call("hookr", "disguise").getString("id"))
        assertEquals("image/png", host.call("android-fs", "getMimeTypeFromExtension", """{"extension":"png"}""").getString("mimeType"))
        val identity = AppDisguise.currentDisguise(host.context)
        // Channel names must come from the current identity.
        assertEquals(identity.chatChannelName, manager.getNotificationChannel("hookr_chat_notifications").name)
        assertEquals(identity.tapsChannelName, manager.getNotificationChannel("hookr_taps_notifications").name)
    }

    @Test
    fun replyOnACardIsStoredAndHandedOverOrQueuedAndBlankStoresNothing() {
        // The chat card tag is "chat:" plus the conversation id.
        val tag = "chat:start-c1"
        host.call("hookr", "postNotification", """{"payload":{"source":"realtime","senderId":"start-s1",
            "senderName":"Ann","bodyText":"hello","conversationId":"start-c1","messageId":"start-m1"}}""")

        // Expects the reply stored trimmed, as "hi".
        host.reply(tag, " hi ")
        // The reply is handled asynchronously, so the test waits for the card to gain the line.
        host.await { lines(tag).size == 2 }
        val stored = NotificationReply.pending(host.context).getJSONObject(0)
        assertEquals(listOf("start-c1", "start-s1", "hi", tag),
            listOf("conversationId", "targetProfileId", "text", "notificationTag").map(stored::getString))
        // With the activity alive, the stored reply is also handed over as one "notificationReply"
        // event with the same id.
        assertEquals(stored.getString("id"), host.events("notificationReply").single().getString("id"))
        assertEquals("hi", lines(tag).last().text)
        // A null person marks the line as the user's own in MessagingStyle.
        assertNull(lines(tag).last().person)
        assertNull(subText(tag))

        // No activity lives: the reply is kept, and the card says when it goes.
        host.controller.pause().stop().destroy()
        host.reply(tag, "later")
        host.await { subText(tag) != null }
        assertEquals("Sends when you open the app", subText(tag))
        assertEquals(2, NotificationReply.pending(host.context).length())
        // The second reply is stored but not triggered, so the event count stays 1.
        assertEquals(1, host.events("notificationReply").size)

        // A blank reply only refreshes the card.
        host.reply(tag, "   ")
        host.await { subText(tag) == null }
        assertEquals(2, NotificationReply.pending(host.context).length())
        // The three lines are hello, hi and later; the blank reply adds none and stores nothing.
        assertEquals(3, lines(tag).size)
    }

    @Test
    fun pushPostsAChatCardWithItsImageOnceOnly() {
        // Pausing clears inForeground, so the push is handled as if the app were in the
        // background.
        host.controller.pause()
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 picks a free local port, and the server hands out a 4x4 PNG.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/p.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        // body is nested as a string inside message, matching the service's two-step parse for
        // type and url.
        val message = JSONObject().put("type", "Image")
            .put("body", JSONObject().put("url", "http://127.0.0.1:${server.address.port}/p.png").toString())
        val push = RemoteMessage(mapOf("notificationId" to "start-n1", "conversationId" to "start-c2", "senderId" to "start-s2",
            "senderName" to "Bo", "bodyText" to "photo", "message" to message.toString()))
        val service = Robolectric.buildService(HookrMessagingService::class.java).create().get()
        try {
            service.onMessageReceived(push)
        } finally {
            // Stops the server even if handling throws, so no port stays bound.
            server.stop(0)
        }
        val line = lines("chat:start-c2").single()
        // Expects the downloaded preview attached as image/jpeg through the app's FileProvider.
        assertEquals(listOf("photo", "image/jpeg", "com.talrator.fileprovider"), listOf(line.text, line.dataMimeType, line.dataUri?.authority))

        // The same push again, after its card is gone, is dropped.
        manager.cancelAll()
        // The same notificationId counts as a duplicate even after the card is gone.
        service.onMessageReceived(push)
        assertTrue(host.posted().isEmpty())
    }

    @Test
    fun imageShareOfTwoReachesTakePendingIntentAndAPrivateFileDoesNot() {
        val dir = File(host.context.cacheDir, "notification_previews").apply { mkdirs() }
        val uris = (1..2).map { n ->
            FileProvider.getUriForFile(host.context, "com.talrator.fileprovider", File(dir, "s$n.png").apply { writeBytes(byteArrayOf(n.toByte())) })
        }
        // Two PNGs shared together with ACTION_SEND_MULTIPLE.
        host.controller.newIntent(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)),
        )
        // The activity and plugin exist here, so the share is announced as well as kept.
        assertEquals("share", host.events("intent").single().getString("type"))
        val items = host.call("hookr", "takePendingIntent").getJSONObject("intent").getJSONObject("share").getJSONArray("items")
        assertEquals(listOf("image/png", "image/png"), (0 until items.length()).map { items.getJSONObject(it).getString("mimeType") })
        // Taken once.
        assertFalse(host.call("hookr", "takePendingIntent").has("intent"))

        // A file URI into the app's own data directory is no share: nothing is copied or announced.
        val private = File(host.context.filesDir, "private.png").apply { writeBytes(byteArrayOf(9)) }
        // The URI points into the app's own filesDir.
        host.controller.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(private)))
        // Still the one event from the first share.
        assertEquals(1, host.events("intent").size)
        assertFalse(host.call("hookr", "takePendingIntent").has("intent"))
    }

    @Test
    fun installerVerdictsEndInInstalledAndError() {
        // Success first, then a conflict carrying a status message.
        for (status in listOf(PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_CONFLICT)) {
            host.context.sendBroadcast(
                Intent(host.context, ApkUpdateResultReceiver::class.java)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "other signer"),
            )
            // Runs the queued broadcast before the next is sent.
            host.idle()
        }
        // Destructuring requires at least two "update" events, taken in the order sent.
        val (installed, error) = host.events("update")
        assertEquals("installed", installed.getString("state"))
        assertEquals(listOf("error", "conflict", "other signer"), listOf("state", "code", "message").map(error::getString))
    }
}
