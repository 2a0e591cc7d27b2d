/*
 * Plays out a session scripted as a JSON array of steps and prints everything it observes,
 * asserting nothing. Each step names a bridge command, an intent, a push, a card reply, an
 * installer verdict or a move to background or foreground, and run() carries it out through the
 * TestHost. After idling, it prints one line for the step, one line per event emitted during that
 * step, and a snapshot of every posted notification. A step is matched in the order of the when
 * branches, so one that has a "command" key is run as a command whatever else it holds. A step
 * that matches no branch only prints.
 */
package com.talrator

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example: launches the app as the launcher does, then plays the hosts' part from the
 * JSON file of steps named by -Dsteps, printing each result, each event and the posted
 * notifications as JSON lines. It asserts nothing.
 *
 *     mvn -B -q test -Dtest=HostExample -Dsteps=examples/session.json
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val host = TestHost()
    private val context = host.context

    @Test
    fun run() {
        // Without -Dsteps the file examples/session.json is read.
        val steps = JSONArray(File(System.getProperty("steps") ?: "examples/session.json").readText())
        for (index in 0 until steps.length()) {
            val step = steps.getJSONObject(index)
            // The event count before the step, so that only events this step caused are printed.
            val seen = host.events.size
            val out = JSONObject().put("step", index)
            when {
                step.has("command") -> {
                    // host.run gives a data and error pair that are printed as "resolved" and
                    // "rejected". The plugin defaults to "hookr" and the args to "{}".
                    val (data, error) = host.run(step.optString("plugin", "hookr"), step.getString("command"), step.optJSONObject("args")?.toString() ?: "{}")
                    out.put("command", step.getString("command")).put("resolved", data).put("rejected", error)
                }
                step.has("intent") -> host.controller.newIntent(intent(step.getJSONObject("intent"))).also { out.put("intent", "delivered") }
                step.has("push") -> {
                    val data = step.getJSONObject("push")
                    // A fresh service is built for each push step. The push object's keys become
                    // the RemoteMessage data map.
                    val service = Robolectric.buildService(HookrMessagingService::class.java).create().get()
                    service.onMessageReceived(RemoteMessage(data.keys().asSequence().associateWith { data.getString(it) }))
                    out.put("push", "delivered")
                }
                step.has("reply") -> reply(step.getJSONObject("reply")).also { out.put("reply", "sent") }
                step.has("installer") -> {
                    val verdict = step.getJSONObject("installer")
                    // The installer's verdict goes to ApkUpdateResultReceiver with its status and
                    // an optional message, as a session callback would send it.
                    context.sendBroadcast(
                        Intent(context, ApkUpdateResultReceiver::class.java)
                            .putExtra(PackageInstaller.EXTRA_STATUS, verdict.getInt("status"))
                            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, verdict.optString("message")),
                    )
                    out.put("installer", "sent")
                }
                // "background" pauses then stops the activity, and "foreground" restarts then
                // resumes it. Any other "app" value does nothing.
                step.optString("app") == "background" -> host.controller.pause().stop().also { out.put("app", "background") }
                step.optString("app") == "foreground" -> host.controller.restart().resume().also { out.put("app", "foreground") }
            }
            // Idling first lets queued work finish, so its events and notifications show in this
            // step's output.
            host.idle()
            println(out)
            host.events.drop(seen).forEach { (plugin, event, data) ->
                println(JSONObject().put("plugin", plugin).put("event", event).put("data", data))
            }
            println(JSONObject().put("notifications", notifications()))
        }
    }

    /** An intent to the activity; "streams" names files, which reach it as content:// URIs. */
    private fun intent(spec: JSONObject): Intent {
        // The action defaults to VIEW when the spec names none.
        val intent = Intent(spec.optString("action", Intent.ACTION_VIEW))
        // optString gives "" for a missing key, and ifEmpty turns that into null so the type and
        // data are only set when present.
        spec.optString("type").ifEmpty { null }?.let { intent.type = it }
        spec.optString("data").ifEmpty { null }?.let { intent.data = Uri.parse(it) }
        // Every extra is put as a string.
        spec.optJSONObject("extras")?.let { extras -> extras.keys().forEach { intent.putExtra(it, extras.getString(it)) } }
        val streams = spec.optJSONArray("streams") ?: return intent
        val dir = File(context.cacheDir, "notification_previews").apply { mkdirs() }
        val uris = ArrayList<Uri>()
        for (i in 0 until streams.length()) {
            // Each named file is copied under its own name into cache/notification_previews,
            // overwriting any earlier copy of that name.
            val file = File(streams.getString(i)).copyTo(File(dir, File(streams.getString(i)).name), overwrite = true)
            uris += FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }
        // SEND_MULTIPLE carries the whole list of URIs. Any other action carries only the first.
        return if (intent.action == Intent.ACTION_SEND_MULTIPLE) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        else intent.putExtra(Intent.EXTRA_STREAM, uris.first())
    }

    /** What the notification shade sends when the user types a reply on a card. */
    private fun reply(spec: JSONObject) {
        // An explicit intent to NotificationReplyReceiver with the extras a card's reply action
        // carries.
        val intent = Intent(NotificationReply.ACTION_REPLY).setClass(context, NotificationReplyReceiver::class.java)
            .putExtra(NotificationReply.EXTRA_NOTIFICATION_TAG, spec.getString("tag"))
            .putExtra(NotificationReply.EXTRA_CONVERSATION_ID, spec.getString("conversationId"))
            .putExtra(NotificationReply.EXTRA_TARGET_PROFILE_ID, spec.getString("targetProfileId"))
        val input = android.app.RemoteInput.Builder(NotificationReply.KEY_TEXT).build()
        // The text is attached as a RemoteInput result under KEY_TEXT, which is where the receiver
        // reads it.
        android.app.RemoteInput.addResultsToIntent(arrayOf(input), intent, android.os.Bundle().apply { putCharSequence(NotificationReply.KEY_TEXT, spec.getString("text")) })
        // The notification objects are kept so that a reposted card is found by reference (!==),
        // not by its contents.
        val before = host.posted().map { it.notification }
        context.sendBroadcast(intent)
        host.idle()
        // The receiver finishes on its own thread; a reply to a card that is gone changes none.
        runCatching { host.await { host.posted().map { it.notification }.zip(before).any { (a, b) -> a !== b } } }
    }

    /**
     * Each posted card becomes one JSON object. Its messaging lines are prefixed with the person's
     * name, or with "me" when a message has no person.
     */
    private fun notifications() = JSONArray().apply {
        host.posted().forEach { posted ->
            val n = posted.notification
            // This is null for cards that are not MessagingStyle, and then "lines" is null too.
            val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
            put(
                JSONObject()
                    .put("tag", posted.tag)
                    .put("id", posted.id)
                    .put("channel", n.channelId)
                    .put("title", n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString())
                    .put("text", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString())
                    .put("subText", n.extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT)?.toString())
                    .put("lines", style?.messages?.let { messages -> JSONArray(messages.map { "${it.person?.name ?: "me"}: ${it.text}" }) })
                    .put("actions", n.actions?.let { actions -> JSONArray(actions.map { it.title.toString() }) }),
            )
        }
    }
}
