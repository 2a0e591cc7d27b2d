/*
 * Drives the frontend's "hookr" bridge commands by name through a TestHost under Robolectric. Each
 * test checks what the commands leave on the Android side: component aliases, notification
 * channels and cards, billing events, shortcuts, shared images, push tokens, renderer reports and
 * scaled images. hookr() returns the command's resolved JSON. Results are read back from posted
 * notifications, emitted events, the package manager or the started activity. Tests that change
 * the disguise, the notification strings or the crash context reset them in a finally block, so a
 * failed assertion does not carry that state into the next test.
 */
package com.talrator

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.ShortcutManagerCompat
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/** The frontend's bridge as MainActivity loads it: each job through its commands, run by name. */
@RunWith(RobolectricTestRunner::class)
class HookrPluginTest {
    /**
     * JUnit 4 makes a new instance of the class for each test method, so every test starts with
     * its own TestHost.
     */
    private val host = TestHost()
    /**
     * Used to read the channel names back after a disguise switch.
     */
    private val nm = host.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Every command goes to the "hookr" plugin, and args is a JSON string that defaults to "{}"
     * for commands that take none.
     */
    private fun hookr(command: String, args: String = "{}") = host.call("hookr", command, args)

    /** A realtime chat message, as the frontend hands it over. */
    private fun post(conversation: String, messageId: String, sender: String = "p-$conversation", body: String = "hi $messageId") =
        hookr(
            "postNotification",
            JSONObject().put(
                "payload",
                JSONObject().put("source", "realtime").put("conversationId", conversation).put("senderId", sender)
                    .put("senderName", "Sam").put("messageId", messageId).put("bodyText", body),
            ).toString(),
        )

    /**
     * Chat cards are tagged "chat:<conversation>". singleOrNull gives null when there is no such
     * card, and lines() then reads that as an empty list.
     */
    private fun card(conversation: String) = host.posted().singleOrNull { it.tag == "chat:$conversation" }

    /** The lines of a conversation's card; empty when it has none. */
    private fun lines(conversation: String): List<String> = card(conversation)
        ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it.notification) }
        ?.messages?.map { it.text.toString() } ?: emptyList()

    /**
     * Switching to "calculator" must enable that one alias and disable all the others. It must
     * also rename both channels and give new chat cards the calculator icon. An unknown id is
     * rejected and leaves the current disguise in place.
     */
    @Test
    fun disguiseSwitchesAliasChannelsAndIconAndRejectsAnUnknownId() {
        // The test relies on each run starting from the "default" disguise.
        assertEquals("default", hookr("disguise").getString("id"))
        hookr("setDisguise", """{"id":"calculator"}""")
        try {
            val pm = host.context.packageManager
            // Every identity is checked, so an alias left enabled from the previous disguise fails
            // here. The identity id is passed as the assertion message.
            for (identity in AppDisguise.Identity.entries) {
                val alias = ComponentName(host.context, "com.talrator.${identity.aliasSimpleName}")
                val expected = if (identity.id == "calculator") PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                assertEquals(identity.id, expected, pm.getComponentEnabledSetting(alias))
            }
            assertEquals("Reminders", nm.getNotificationChannel(AppDisguise.CHAT_CHANNEL_ID).name)
            assertEquals("Alerts", nm.getNotificationChannel(AppDisguise.TAPS_CHANNEL_ID).name)
            // The card is posted after the switch, so its small icon shows which disguise it was
            // built under.
            post("dg1", "dg-m1")
            assertEquals(R.drawable.ic_notification_calculator, card("dg1")!!.notification.smallIcon.resId)
            assertEquals("calculator", hookr("disguise").getString("id"))
            // host.reject expects the command to fail rather than resolve.
            host.reject("hookr", "setDisguise", """{"id":"no-such-disguise"}""")
            assertEquals("calculator", hookr("disguise").getString("id"))
        } finally {
            // Resetting in finally keeps the calculator alias from staying enabled for later
            // tests.
            hookr("setDisguise", """{"id":"default"}""")
        }
    }

    @Test
    fun appLocaleFollowsSetAppLocaleAndEmptyTagsFollowTheSystem() {
        // The tags are a comma-separated list, and appLocale reports them back unchanged.
        hookr("setAppLocale", """{"languageTags":"de-DE,fr"}""")
        assertEquals("de-DE,fr", hookr("appLocale").getString("app"))
        // An empty tag string clears the app locale: "app" then reads "" while "system" still
        // names the device locale.
        hookr("setAppLocale", """{"languageTags":""}""")
        val state = hookr("appLocale")
        assertEquals("", state.getString("app"))
        assertTrue(state.getString("system").isNotEmpty())
    }

    @Test
    fun billingAnswersFromTheCatalogueUnpaidAndOpensTheSubscriptionsPage() {
        // The unknown product id is simply absent from the answer. The requestId ties the
        // asynchronous "billing" event to this request.
        hookr("billingProducts", """{"requestId":"r1","ids":["premium_monthly","premium_lifetime","no_such_product"]}""")
        // The sub's price is its last pricing phase; micros become units.
        val expected = JSONArray(
            """[{"id":"premium_monthly","displayPrice":"€4.99","price":4.99,"currency":"EUR"},
               {"id":"premium_lifetime","displayPrice":"€29.99","price":29.99,"currency":"EUR"}]""",
        )
        val products = host.events("billing").single().also { assertEquals("r1", it.getString("requestId")) }
        // The arrays are compared as serialized text, so the order of the products matters.
        assertEquals(expected.toString(), products.getJSONArray("products").toString())

        // In this environment a purchase of a known product ends "cancelled", an unknown product
        // ends "error", and the owned list is empty.
        hookr("billingPurchase", """{"requestId":"r2","productId":"premium_monthly","accountToken":"acct"}""")
        hookr("billingPurchase", """{"requestId":"r3","productId":"no_such_product"}""")
        hookr("billingOwned", """{"requestId":"r4"}""")
        // Answers are keyed by requestId, since their order is not asserted. The earlier r1 event
        // is also in the map but is not read.
        val answers = host.events("billing").associateBy { it.getString("requestId") }
        assertEquals("cancelled", answers.getValue("r2").getString("status"))
        assertEquals("error", answers.getValue("r3").getString("status"))
        assertEquals(0, answers.getValue("r4").getJSONArray("purchases").length())

        hookr("billingManage", """{"productId":"premium_monthly"}""")
        // nextStartedActivity takes the most recent intent started on the shadow application.
        val opened = shadowOf(host.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("com.talrator", opened.data!!.getQueryParameter("package"))
        assertTrue(opened.data.toString().startsWith("https://play.google.com/store/account/subscriptions"))
    }

    @Test
    fun chatMessagesStackPerConversationUnlessShownOnTheirRouteOrSwitchedOff() {
        // st-m1 is posted twice, and the expected lines show the repeat is not added a second
        // time.
        post("st1", "st-m1")
        post("st1", "st-m2")
        post("st1", "st-m1")
        post("st2", "st-m3")
        assertEquals(listOf("hi st-m1", "hi st-m2"), lines("st1"))
        assertEquals(listOf("hi st-m3"), lines("st2"))

        // While the route shows conversation st1, st-m4 adds nothing to its card. st-m5 still
        // reaches st2 because the route names another chat.
        hookr("setActiveRoute", """{"route":"/chat/st1"}""")
        post("st1", "st-m4")
        hookr("setActiveRoute", """{"route":"/chat/other"}""")
        post("st2", "st-m5")
        // With chat notifications switched off, st-m6 is dropped. Switching them back on does not
        // bring it back.
        hookr("setNotificationPrefs", """{"foreground":true,"taps":true,"chat":false}""")
        post("st1", "st-m6")
        hookr("setNotificationPrefs", """{"foreground":true,"taps":true,"chat":true}""")
        assertEquals(listOf("hi st-m1", "hi st-m2"), lines("st1"))
        assertEquals(listOf("hi st-m3", "hi st-m5"), lines("st2"))

        // A system payload is keyed by rawData.notificationId as "system:<id>" and goes to the
        // activity channel instead of a chat channel.
        val system = JSONObject().put("isSystem", true).put("systemTitle", "Your favorite is online")
            .put("rawData", JSONObject().put("notificationId", "st-push"))
        hookr("postNotification", JSONObject().put("payload", system).toString())
        assertEquals("hookr_activity_notifications", host.posted().single { it.tag == "system:st-push" }.notification.channelId)
    }

    @Test
    fun withdrawCommandsRemoveWhatTheyNameAndLeaveTheRest() {
        post("wd1", "wd-m1")
        post("wd1", "wd-m2")
        post("wd2", "wd-m3")
        post("wd3", "wd-m4", sender = "wd-sender")
        val system = JSONObject().put("isSystem", true).put("rawData", JSONObject().put("notificationId", "wd-push"))
        hookr("postNotification", JSONObject().put("payload", system).toString())
        // Four cards exist: one each for wd1, wd2 and wd3, plus the system card. wd1's two
        // messages share one card.
        assertEquals(4, host.posted().size)

        // Withdrawing one message keeps the card and drops only that line.
        hookr("withdrawMessage", """{"conversationId":"wd1","messageId":"wd-m1"}""")
        assertEquals(listOf("hi wd-m2"), lines("wd1"))
        hookr("withdrawConversation", """{"conversationId":"wd2"}""")
        // withdrawSenders removes the wd3 card because its sender is wd-sender.
        hookr("withdrawSenders", """{"senderIds":["wd-sender"]}""")
        assertEquals(setOf("chat:wd1", "system:wd-push"), host.posted().map { it.tag }.toSet())
        // withdrawPush removes the system card by its notificationId and leaves the chat card's
        // lines untouched.
        hookr("withdrawPush", """{"notificationId":"wd-push"}""")
        assertEquals(listOf("chat:wd1"), host.posted().map { it.tag })
        assertEquals(listOf("hi wd-m2"), lines("wd1"))

        // A line from a push is keyed by its push id, and is withdrawn by its message id alone.
        host.controller.pause()
        // The push goes straight to a Robolectric-built HookrMessagingService. Its data carries
        // both a push notificationId and a messageId.
        Robolectric.buildService(HookrMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage(mapOf("notificationId" to "wd-n5", "conversationId" to "wd1", "senderId" to "p-wd1",
                "senderName" to "Sam", "messageId" to "wd-m5", "bodyText" to "pushed")),
        )
        // The pushed line joins the existing wd1 card after the realtime one.
        assertEquals(listOf("hi wd-m2", "pushed"), lines("wd1"))
        hookr("withdrawMessage", """{"conversationId":"wd1","messageId":"wd-m5"}""")
        assertEquals(listOf("hi wd-m2"), lines("wd1"))
    }

    @Test
    fun aReplyFromTheCardIsPendingUntilRemovedAndCanBeMarkedFailedInTheSyncedStrings() {
        // GENERIC_MESSAGE stands in for an empty body, and REPLY_FAILED prefixes a failed reply's
        // text.
        hookr("updateNotificationStrings", """{"strings":{"GENERIC_MESSAGE":"New message","REPLY_FAILED":"Failed"}}""")
        try {
            // An empty body shows the synced generic string instead.
            post("rp1", "rp-m1", body = "")
            assertEquals(listOf("New message"), lines("rp1"))

            // The user answers through the card's reply action, as System UI sends it.
            host.reply("chat:rp1", "see you")
            // The reply is handled off the test thread, so the test polls until the card gains its
            // second line.
            host.await { lines("rp1").size == 2 }
            assertEquals(listOf("New message", "see you"), lines("rp1"))

            // The stored reply carries its text, an id and the tag of the card it came from.
            val pending = hookr("pendingReplies").getJSONArray("replies")
            assertEquals(1, pending.length())
            val stored = pending.getJSONObject(0)
            assertEquals("see you", stored.getString("text"))
            // markReplyFailed takes the card tag and the reply id as "key". The line becomes
            // "Failed: see you", the REPLY_FAILED string, a colon and the text.
            hookr("markReplyFailed", JSONObject().put("tag", stored.getString("notificationTag")).put("key", stored.getString("id")).toString())
            assertEquals(listOf("New message", "Failed: see you"), lines("rp1"))

            // removeReply by id empties the pending list.
            hookr("removeReply", JSONObject().put("id", stored.getString("id")).toString())
            assertEquals(0, hookr("pendingReplies").getJSONArray("replies").length())
        } finally {
            // An empty map resets the strings for later tests.
            hookr("updateNotificationStrings", """{"strings":{}}""")
        }
    }

    @Test
    fun shareShortcutsPerChatAndASharedImageIsTakenOnce() {
        // Five chats are offered, but the next assertion expects only sh1 to sh4 to be published.
        val chats = JSONArray((1..5).map { JSONObject().put("conversationId", "sh$it").put("name", "Chat $it") })
        val publish = JSONObject().put("chats", chats).toString()
        fun shortcutIds() = ShortcutManagerCompat.getShortcuts(host.context, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC).map { it.id }.toSet()
        hookr("publishShareShortcuts", publish)
        assertEquals((1..4).map { "chat:sh$it" }.toSet(), shortcutIds())
        // clearShareShortcuts removes every dynamic shortcut.
        hookr("clearShareShortcuts")
        assertEquals(emptySet<String>(), shortcutIds())
        hookr("publishShareShortcuts", publish)
        // Under the "notes" disguise, publishing leaves no dynamic shortcuts, including the four
        // published just before the switch.
        hookr("setDisguise", """{"id":"notes"}""")
        try {
            hookr("publishShareShortcuts", publish)
            assertEquals(emptySet<String>(), shortcutIds())
        } finally {
            hookr("setDisguise", """{"id":"default"}""")
        }

        // Another app shares an image it serves through a content URI.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // These five bytes are not a real PNG. takeSharedImage must return them unchanged as
        // Base64.
        val image = byteArrayOf(1, 2, 3, 4, 5)
        // The file sits in the same cache subdirectory HostExample copies shared streams into.
        val file = File(host.context.cacheDir, "notification_previews/shared.png").apply { parentFile!!.mkdirs(); writeBytes(image) }
        val uri = FileProvider.getUriForFile(host.context, "com.talrator.fileprovider", file)
        // The share reaches the running activity through newIntent. host.idle lets it be handled
        // before the pending intent is taken.
        host.controller.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri))
        host.idle()
        // The share lists its items, and each item has an id that takeSharedImage accepts.
        val share = hookr("takePendingIntent").getJSONObject("intent").getJSONObject("share")
        val id = share.getJSONArray("items").getJSONObject(0).getString("id")
        val taken = hookr("takeSharedImage", JSONObject().put("id", id).toString())
        assertEquals(Base64.encodeToString(image, Base64.NO_WRAP), taken.getString("data"))
        // A second take with the same id gives null data, so a shared image is handed over only
        // once.
        assertTrue(hookr("takeSharedImage", JSONObject().put("id", id).toString()).isNull("data"))
    }

    @Test
    fun selfHostedPushTokenTriggersPushTokenOnlyForACompleteConfig() {
        // This config has all four of applicationId, projectId, apiKey and senderId, and it yields
        // one pushToken event with a non-blank token.
        hookr("selfHostedPushToken", """{"config":{"applicationId":"1:42:android:ab","projectId":"pt","apiKey":"key","senderId":"42"}}""")
        assertTrue(host.events("pushToken").single().getString("token").isNotBlank())
        // Without apiKey no further pushToken event appears, so the count stays at one.
        hookr("selfHostedPushToken", """{"config":{"applicationId":"1:42:android:ab","projectId":"pt","senderId":"42"}}""")
        assertEquals(1, host.events("pushToken").size)
    }

    @Test
    fun aRendererDeathIsReportedOnceWithItsContextAndRoute() {
        hookr("setCrashContext", """{"key":"screen","value":"chat"}""")
        try {
            hookr("setActiveRoute", """{"route":"/chat/rd1"}""")
            // The WebView is the first child of the activity's content view.
            val webView = host.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            // The detail reports a crash with a bound renderer priority at exit.
            val detail = object : RenderProcessGoneDetail() {
                override fun didCrash() = true
                override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
            }
            // The activity's WebViewClient answers false for this crash.
            assertFalse(webView.webViewClient.onRenderProcessGone(webView, detail))
            // The report carries the crash context set earlier, the active route and the crash
            // flag.
            val report = hookr("takeRenderReport").getJSONObject("report")
            assertEquals("chat", report.getJSONObject("context").getString("screen"))
            assertEquals("/chat/rd1", report.getString("route"))
            assertTrue(report.getBoolean("didCrash"))
            // A second take gives null, so the report is handed over once.
            assertTrue(hookr("takeRenderReport").isNull("report"))
        } finally {
            // The reset sends the key without a value.
            hookr("setCrashContext", """{"key":"screen"}""")
        }
    }

    @Test
    fun decodeToPngScalesTheLongestEdgeDownAndRejectsUndecodableData() {
        val png = ByteArrayOutputStream()
        // At 2000×1000 with maxEdge 1024, the longer side becomes 1024 and the other becomes 1000
        // × 1024 / 2000 = 512.
        Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        val out = Base64.decode(hookr("decodeToPng", """{"data":"$data","maxEdge":1024}""").getString("data"), Base64.DEFAULT)
        // Bytes 1 to 3 of the PNG signature read "PNG", which shows the output was re-encoded as
        // PNG.
        assertEquals("PNG", String(out, 1, 3))
        val scaled = BitmapFactory.decodeByteArray(out, 0, out.size)
        assertEquals(listOf(1024, 512), listOf(scaled.width, scaled.height))

        // Switched off so that undecodable bytes fail to decode, then switched back on in finally
        // for later tests.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        try {
            val garbage = Base64.encodeToString("not an image".toByteArray(), Base64.NO_WRAP)
            host.reject("hookr", "decodeToPng", """{"data":"$garbage"}""")
        } finally {
            ShadowBitmapFactory.setAllowInvalidImageData(true)
        }
    }
}
