package com.talrator

import android.app.Activity
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.service.notification.StatusBarNotification
import app.tauri.plugin.JSObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the hosts' part around the app under Robolectric: starts MainActivity as the launcher
 * does, then runs frontend commands by name through Tauri's plugin manager and records the
 * plugins' events.
 */
class TestHost {
    val context: Context = RuntimeEnvironment.getApplication()
    val controller: ActivityController<out Activity>
    val activity: MainActivity
    /** Every event the plugins triggered, as plugin, event name and data. */
    val events = mutableListOf<Triple<String, String, JSObject>>()

    init {
        MainActivity.activeRoute = null
        MainActivity.foregroundNotificationsEnabled = true
        MainActivity.tapNotificationsEnabled = true
        MainActivity.chatNotificationsEnabled = true
        // What a launcher finds for this package, and what it starts.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val entry = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        val target = Class.forName(entry.targetActivity ?: entry.name).asSubclass(Activity::class.java)
        controller = Robolectric.buildActivity(target, Intent(launcher).setClassName(entry.packageName, entry.name)).setup()
        activity = controller.get() as MainActivity
        for (plugin in listOf("hookr", "android-fs")) {
            activity.pluginManager.listen(plugin) { event, data -> events += Triple(plugin, event, data) }
        }
    }

    /** Runs a command; returns what it resolved, or fails with what it rejected. */
    fun call(plugin: String, command: String, args: String = "{}"): JSObject {
        val (data, error) = run(plugin, command, args)
        return data ?: throw AssertionError("$plugin.$command rejected: $error")
    }

    /** Runs a command that must reject; returns its message. */
    fun reject(plugin: String, command: String, args: String = "{}"): String {
        val (data, error) = run(plugin, command, args)
        return error ?: throw AssertionError("$plugin.$command resolved: $data")
    }

    fun run(plugin: String, command: String, args: String): Pair<JSObject?, String?> {
        var result: Pair<JSObject?, String?> = null to "no answer"
        activity.pluginManager.runCommand(plugin, command, args) { data, error -> result = data to error }
        idle()
        return result
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Bounded wait for work on another thread (the reply receiver's), idling the main looper. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    /** What the notification shade sends when the user types [text] into card [tag]'s reply action. */
    fun reply(tag: String, text: String) {
        val action = posted().single { it.tag == tag }.notification.actions.single { it.remoteInputs != null }
        val fill = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence(NotificationReply.KEY_TEXT, text) })
        action.actionIntent.send(context, 0, fill)
        idle()
    }

    fun events(name: String) = events.filter { it.second == name }.map { it.third }

    fun posted(): List<StatusBarNotification> =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.toList()
}
