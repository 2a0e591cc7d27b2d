/*
 * Maps each frontend command onto the app's native helpers and resolves or rejects the Invoke.
 * Typed arguments are parsed into the small @InvokeArg classes, and raw JSON payloads are read
 * straight from getArgs. Billing and self-update commands resolve with no payload right after the
 * helper call, and their answers come through the emit callbacks that load wires to plugin events.
 * Notification switches and the route go into MainActivity's volatile companion fields, which
 * other code reads from any thread. The other notification commands pass ids through to
 * NotificationPoster or NotificationReply.
 */
package com.talrator

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.WebView
import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.io.ByteArrayOutputStream

/**
 * A lateinit field the parser leaves unset throws when read, so a call that omits languageTags
 * fails inside the command rather than applying a default.
 */
@InvokeArg
class LanguageTagsArgs {
    /** Comma-separated tags; empty follows the system language. */
    lateinit var languageTags: String
}

/** The one id that setDisguise, takeSharedImage and removeReply take. */
@InvokeArg
class IdArgs {
    /**
     * Its meaning depends on the command: a disguise identity id, a shared image id or a stored
     * reply id.
     */
    lateinit var id: String
}

@InvokeArg
class RequestArgs {
    lateinit var requestId: String
}

@InvokeArg
class BillingProductsArgs {
    lateinit var requestId: String
    /**
     * Arrives as a JSON array and is turned into a list before it reaches StoreBilling.products.
     */
    lateinit var ids: Array<String>
}

@InvokeArg
class BillingPurchaseArgs {
    lateinit var requestId: String
    lateinit var productId: String
    /**
     * Optional: stays null when the frontend omits it and is passed on as null.
     */
    var accountToken: String? = null
}

@InvokeArg
class BillingManageArgs {
    /**
     * Null when omitted, and passed to StoreBilling.manage unchanged.
     */
    var productId: String? = null
}

@InvokeArg
class UrlArgs {
    lateinit var url: String
}

@InvokeArg
class NotificationPrefsArgs {
    /**
     * Each switch starts true, as MainActivity's own fields do, so any switch the parser does not
     * set keeps that kind of notification on.
     */
    var foreground: Boolean = true
    var taps: Boolean = true
    var chat: Boolean = true
}

@InvokeArg
class RouteArgs {
    /**
     * Null clears MainActivity.activeRoute, after which isOnTapsScreen and isOnConversation both
     * return false.
     */
    var route: String? = null
}

@InvokeArg
class MessageIdArgs {
    lateinit var messageId: String
}

@InvokeArg
class SenderIdArgs {
    lateinit var senderId: String
}

@InvokeArg
class ConversationArgs {
    lateinit var conversationId: String
}

@InvokeArg
class ConversationMessageArgs {
    lateinit var conversationId: String
    lateinit var messageId: String
}

@InvokeArg
class SenderIdsArgs {
    lateinit var senderIds: Array<String>
}

@InvokeArg
class NotificationIdArgs {
    lateinit var notificationId: String
}

@InvokeArg
class ReplyLineArgs {
    lateinit var tag: String
    lateinit var key: String
}

@InvokeArg
class CrashContextArgs {
    lateinit var key: String
    /** Null or empty clears the key. */
    var value: String? = null
}

/**
 * The frontend's bridge to the native code. Answers that come later (billing, the updater, the
 * push token) arrive as the events "billing", "update" and "pushToken".
 */
@TauriPlugin
class HookrPlugin(private val activity: MainActivity) : Plugin(activity) {

    override fun load(webView: WebView) {
        // Assignment replaces any earlier callback, so only the latest loaded plugin gets these
        // events; each emitted value goes through toString and is reparsed as a JSObject.
        StoreBilling.emit = { trigger("billing", JSObject(it.toString())) }
        ApkUpdater.emit = { trigger("update", JSObject(it.toString())) }
    }

    /**
     * Builds the resolve payload from pairs; a null value removes the key (JSONObject.put
     * semantics), so result("event" to null) gives {} and the frontend sees the key missing.
     */
    private fun result(vararg entries: Pair<String, Any?>) = JSObject().apply { entries.forEach { (k, v) -> put(k, v) } }

    // ---- Language and disguise ----

    @Command
    fun appLocale(invoke: Invoke) = invoke.resolve(JSObject(AppLocale.stateJson(activity) ?: "{}"))

    @Command
    fun setAppLocale(invoke: Invoke) {
        val args = invoke.parseArgs(LanguageTagsArgs::class.java)
        // Resolves with whatever AppLocale.set returns, under "value".
        invoke.resolve(result("value" to AppLocale.set(activity, args.languageTags)))
    }

    @Command
    fun disguise(invoke: Invoke) = invoke.resolve(result("id" to AppDisguise.currentDisguise(activity).id))

    @Command
    fun setDisguise(invoke: Invoke) {
        val args = invoke.parseArgs(IdArgs::class.java)
        // An unknown id rejects before anything is changed; reject returns Unit, which lets the
        // elvis return it.
        val identity = AppDisguise.Identity.fromId(args.id) ?: return invoke.reject("Unknown disguise: ${args.id}")
        val applied = AppDisguise.applyDisguise(activity, identity)
        // The task description is updated even when applyDisguise reports failure, and "value"
        // carries only applyDisguise's result.
        AppDisguise.applyTaskDescription(activity, identity)
        invoke.resolve(result("value" to applied))
    }

    // ---- Billing: answered through the "billing" event ----

    @Command
    fun billingProducts(invoke: Invoke) {
        val args = invoke.parseArgs(BillingProductsArgs::class.java)
        // Resolves at once; the products answer comes later as a "billing" event tied to
        // requestId.
        StoreBilling.products(activity, args.requestId, args.ids.toList())
        invoke.resolve()
    }

    @Command
    fun billingPurchase(invoke: Invoke) {
        val args = invoke.parseArgs(BillingPurchaseArgs::class.java)
        StoreBilling.purchase(activity, args.requestId, args.productId, args.accountToken)
        invoke.resolve()
    }

    @Command
    fun billingOwned(invoke: Invoke) {
        // The request id is the only argument; the owned list arrives as a "billing" event.
        StoreBilling.owned(activity, invoke.parseArgs(RequestArgs::class.java).requestId)
        invoke.resolve()
    }

    @Command
    fun billingManage(invoke: Invoke) {
        StoreBilling.manage(activity, invoke.parseArgs(BillingManageArgs::class.java).productId)
        invoke.resolve()
    }

    // ---- Self-update: progress and outcome arrive through the "update" event ----

    @Command
    fun updateDownload(invoke: Invoke) {
        val args = invoke.parseArgs(UrlArgs::class.java)
        // "value" is what downloadAndInstall returns; progress and the outcome come through
        // "update" events.
        invoke.resolve(result("value" to ApkUpdater.downloadAndInstall(activity, args.url)))
    }

    @Command
    fun updateInstall(invoke: Invoke) = invoke.resolve(result("value" to ApkUpdater.installDownloaded(activity)))

    /**
     * A snapshot for a frontend that missed events: "event" is absent while ApkUpdater has no
     * current state.
     */
    @Command
    fun updateState(invoke: Invoke) = invoke.resolve(
        result(
            "event" to ApkUpdater.currentState()?.let(::JSObject),
            "percent" to ApkUpdater.progressPercent(),
            "busy" to ApkUpdater.isBusy,
            "canInstall" to ApkUpdater.canInstallNow(activity),
        ),
    )

    @Command
    fun updateOpenPermissionSettings(invoke: Invoke) =
        invoke.resolve(result("value" to ApkUpdater.openInstallPermissionSettings(activity)))

    // ---- Notifications ----

    @Command
    fun postNotification(invoke: Invoke) {
        // The payload is taken raw rather than parsed into an arg class; getJSONObject throws when
        // "payload" is missing.
        NotificationPoster.postNotification(activity, invoke.getArgs().getJSONObject("payload"))
        invoke.resolve()
    }

    @Command
    fun setNotificationPrefs(invoke: Invoke) {
        val args = invoke.parseArgs(NotificationPrefsArgs::class.java)
        // Plain writes to volatile fields, so notification code on other threads sees them on its
        // next read.
        MainActivity.foregroundNotificationsEnabled = args.foreground
        MainActivity.tapNotificationsEnabled = args.taps
        MainActivity.chatNotificationsEnabled = args.chat
        invoke.resolve()
    }

    @Command
    fun setActiveRoute(invoke: Invoke) {
        MainActivity.activeRoute = invoke.parseArgs(RouteArgs::class.java).route
        invoke.resolve()
    }

    @Command
    fun markMessageSeen(invoke: Invoke) {
        NotificationPoster.markMessageSeenInForeground(invoke.parseArgs(MessageIdArgs::class.java).messageId)
        invoke.resolve()
    }

    @Command
    fun markTapSeen(invoke: Invoke) {
        NotificationPoster.markTapSeenInForeground(invoke.parseArgs(SenderIdArgs::class.java).senderId)
        invoke.resolve()
    }

    @Command
    fun withdrawConversation(invoke: Invoke) {
        // Withdraw commands forward the frontend's ids unchanged to NotificationPoster together
        // with the activity context.
        NotificationPoster.withdrawConversation(activity, invoke.parseArgs(ConversationArgs::class.java).conversationId)
        invoke.resolve()
    }

    @Command
    fun withdrawMessage(invoke: Invoke) {
        val args = invoke.parseArgs(ConversationMessageArgs::class.java)
        NotificationPoster.withdrawConversationLine(activity, args.conversationId, args.messageId)
        invoke.resolve()
    }

    @Command
    fun withdrawSenders(invoke: Invoke) {
        // toSet drops any duplicate sender ids before the withdraw.
        NotificationPoster.withdrawSenders(activity, invoke.parseArgs(SenderIdsArgs::class.java).senderIds.toSet())
        invoke.resolve()
    }

    @Command
    fun withdrawPush(invoke: Invoke) {
        NotificationPoster.withdrawPushNotification(activity, invoke.parseArgs(NotificationIdArgs::class.java).notificationId)
        invoke.resolve()
    }

    @Command
    fun markReplyFailed(invoke: Invoke) {
        val args = invoke.parseArgs(ReplyLineArgs::class.java)
        // tag and key come from the frontend, which got them with the reply.
        NotificationPoster.markReplyFailed(activity, args.tag, args.key)
        invoke.resolve()
    }

    @Command
    fun updateNotificationStrings(invoke: Invoke) {
        // The strings object is serialized back to text for NotificationStrings.update.
        NotificationStrings.update(activity, invoke.getArgs().getJSONObject("strings").toString())
        invoke.resolve()
    }

    /**
     * Stored replies the frontend has not yet removed; removeReply takes one out by id.
     */
    @Command
    fun pendingReplies(invoke: Invoke) = invoke.resolve(result("replies" to NotificationReply.pending(activity)))

    @Command
    fun removeReply(invoke: Invoke) {
        NotificationReply.remove(activity, invoke.parseArgs(IdArgs::class.java).id)
        invoke.resolve()
    }

    // ---- Sharing and launch intents ----

    @Command
    fun takeSharedImage(invoke: Invoke) =
        invoke.resolve(result("data" to ShareTarget.takeSharedImage(activity, invoke.parseArgs(IdArgs::class.java).id)))

    @Command
    fun publishShareShortcuts(invoke: Invoke) {
        // The chats array is passed on as JSON text.
        ShareTarget.publishShortcuts(activity, invoke.getArgs().getJSONArray("chats").toString())
        invoke.resolve()
    }

    @Command
    fun clearShareShortcuts(invoke: Invoke) {
        ShareTarget.clearShortcuts(activity)
        invoke.resolve()
    }

    /**
     * The activity clears its pending intent on read, so a second call has no "intent" key.
     */
    @Command
    fun takePendingIntent(invoke: Invoke) = invoke.resolve(result("intent" to activity.takePendingIntent()))

    // ---- Push and diagnostics ----

    @Command
    fun selfHostedPushToken(invoke: Invoke) {
        // The token callback may run after this command has resolved and each call triggers a
        // "pushToken" event; "config" is passed as whatever JSON value it holds, in text form.
        PushFirebase.selfHostedToken(activity, invoke.getArgs().get("config").toString()) { token ->
            trigger("pushToken", result("token" to token))
        }
        invoke.resolve()
    }

    @Command
    fun setCrashContext(invoke: Invoke) {
        val args = invoke.parseArgs(CrashContextArgs::class.java)
        // The key and value go to RenderProcessGuard unchanged.
        RenderProcessGuard.setContext(args.key, args.value)
        invoke.resolve()
    }

    /**
     * "report" is absent when RenderProcessGuard has none.
     */
    @Command
    fun takeRenderReport(invoke: Invoke) =
        invoke.resolve(result("report" to RenderProcessGuard.takeReport(activity)?.let(::JSObject)))

    // ---- Images ----

    /** Base64 image in; base64 PNG out, scaled down so its longest edge is at most maxEdge. */
    @Command
    fun decodeToPng(invoke: Invoke) {
        val args = invoke.parseArgs(DecodeToPngArgs::class.java)
        val bytes = Base64.decode(args.data, Base64.DEFAULT)
        // decodeByteArray returns null for bytes that are no image, and the command rejects.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return invoke.reject("Not a decodable image")
        val png = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 has no effect.
        NotificationPoster.scaleBitmapIfNeeded(bitmap, args.maxEdge).compress(Bitmap.CompressFormat.PNG, 100, png)
        // NO_WRAP keeps the base64 on one line without line breaks.
        invoke.resolve(result("data" to Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)))
    }
}
