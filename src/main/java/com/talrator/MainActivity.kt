/*
 * Runs the app's single activity and the static state that notification and plugin code share with
 * it. onCreate registers the instance, prepares the current disguise's channels and task
 * description, cleans up stale updater state and reads the launch intent. onWebViewCreate then
 * loads the "hookr" and "android-fs" plugins. Each incoming intent becomes a JSON description that
 * is kept until takePendingIntent and also triggered as an "intent" event. This reaches the
 * frontend whether it was listening at the time or asks later.
 */
package com.talrator

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import app.tauri.TauriActivity
import app.tauri.plugin.JSObject
import com.plugin.android_fs.AndroidFsPlugin
import org.json.JSONObject

/**
 * The app's one activity: hosts the frontend's WebView and its plugins, and keeps the state that
 * the notification code reads (foreground, route and the frontend's notification switches).
 */
class MainActivity : TauriActivity() {
    companion object {
        /** True between onResume and onPause. */
        @Volatile var inForeground = false
        /** The frontend's current route, e.g. "/chat/<conversationId>" or "/taps". */
        @Volatile var activeRoute: String? = null
        @Volatile var foregroundNotificationsEnabled = true
        @Volatile var tapNotificationsEnabled = true
        @Volatile var chatNotificationsEnabled = true
        @Volatile private var instance: MainActivity? = null

        fun isOnTapsScreen(): Boolean = inForeground && activeRoute == "/taps"

        /**
         * Needs an exact route match: conversation "c1" matches "/chat/c1" only, and a null id
         * never matches.
         */
        fun isOnConversation(conversationId: String?): Boolean =
            inForeground && conversationId != null && activeRoute == "/chat/$conversationId"

        /** Hands a notification reply to the frontend; false while no activity and plugin live. */
        fun enqueueNotificationReply(json: String): Boolean {
            // False before onWebViewCreate has made the plugin or after onDestroy has cleared the
            // instance; callers then keep the reply themselves.
            val plugin = instance?.hookrPlugin ?: return false
            plugin.trigger("notificationReply", JSObject(json))
            return true
        }
    }

    private var hookrPlugin: HookrPlugin? = null
    /** The last share, notification tap or shortcut tap, until the frontend takes it. */
    private var pendingIntentJson: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        val identity = AppDisguise.currentDisguise(this)
        AppDisguise.ensureMessageChannels(this, identity)
        AppDisguise.applyTaskDescription(this, identity)
        ApkUpdater.cleanupStale(this)
        // The plugin does not exist yet here, so a launch intent is only kept for
        // takePendingIntent and raises no event.
        handleIntent(intent)
    }

    override fun onWebViewCreate(webView: WebView) {
        RenderProcessGuard.install(webView)
        val plugin = HookrPlugin(this)
        hookrPlugin = plugin
        // These names are the ones the frontend and the tests call commands by.
        pluginManager.load(webView, "hookr", plugin, JSObject())
        pluginManager.load(webView, "android-fs", AndroidFsPlugin(this), JSObject())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent and not the launch one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        inForeground = true
        ApkUpdater.onAppForeground(this)
    }

    override fun onPause() {
        // Cleared before super.onPause so notification code stops treating the app as visible as
        // early as possible.
        inForeground = false
        super.onPause()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        RenderProcessGuard.recordTrim(level)
    }

    override fun onDestroy() {
        // Only clears the reference when it is still this activity, so a newer activity's
        // registration outlives an older one's destroy.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Hands out the pending intent and clears it, so each intent is delivered once.
     */
    fun takePendingIntent(): JSONObject? = pendingIntentJson.also { pendingIntentJson = null }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        val payload = intent.getStringExtra("push_payload")
        val action = intent.getStringExtra("action")
        // Share intents are checked first, then a push payload, then a bare action; a share that
        // readShareIntent refuses gives null and nothing is stored or announced.
        val json = when {
            ShareTarget.isShareIntent(intent) ->
                ShareTarget.readShareIntent(this, intent)?.let { JSONObject().put("type", "share").put("share", it) }
            // Example: a push payload with action "reply" gives type "notification" plus the
            // parsed payload and "reply".
            payload != null -> JSONObject().put("type", "notification").put("payload", JSONObject(payload)).put("action", action)
            action != null -> JSONObject().put("type", "shortcut").put("action", action)
            else -> null
        } ?: return
        pendingIntentJson = json
        // With no plugin yet, only the pending copy remains.
        hookrPlugin?.trigger("intent", JSObject(json.toString()))
    }
}
