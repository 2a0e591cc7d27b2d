/*
 * Changes which launcher entry the app presents by enabling one activity-alias component and
 * disabling the rest, and keeps notification icons, channel names and the recents card in line
 * with that choice. The component enabled states are the only record of the choice:
 * currentDisguise reads them back on every call, and notificationExtras, ensureMessageChannels and
 * the update service's notification builder all rely on it. applyDisguise writes the states,
 * renames channels through refreshChannelNames, then clears notifications already shown. Channel
 * ids stay fixed across identities, so re-registering a channel renames it instead of creating a
 * new one.
 */
package com.talrator

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Native side of the app disguise feature. The user picks an [Identity];
 * [applyDisguise] toggles the launcher-visible icon / label by enabling that
 * identity's `<activity-alias>` and disabling the others.
 */
object AppDisguise {
    /**
     * Each entry bundles the alias class name, three channel display names, the label, the
     * launcher icon and the notification icon. id is the key that fromId matches. All non-default
     * identities share the same generic channel names.
     */
    enum class Identity(
        val id: String,
        val aliasSimpleName: String,
        val chatChannelName: String,
        val tapsChannelName: String,
        val activityChannelName: String,
        @StringRes val labelRes: Int,
        @DrawableRes val iconRes: Int,
        @DrawableRes val notificationIconRes: Int,
    ) {
        /**
         * The only identity that also counts as active while its alias is still in the manifest's
         * default state.
         */
        DEFAULT(
            id = "default",
            aliasSimpleName = "DisguiseDefaultAlias",
            chatChannelName = "Chat Messages",
            tapsChannelName = "Taps",
            activityChannelName = "Activity",
            labelRes = R.string.app_name,
            iconRes = R.mipmap.ic_launcher,
            notificationIconRes = R.drawable.ic_notification_silhouette,
        ),
        CALCULATOR(
            id = "calculator",
            aliasSimpleName = "DisguiseCalculatorAlias",
            chatChannelName = "Reminders",
            tapsChannelName = "Alerts",
            activityChannelName = "Updates",
            labelRes = R.string.disguise_name_calculator,
            iconRes = R.mipmap.ic_launcher_calculator,
            notificationIconRes = R.drawable.ic_notification_calculator,
        ),
        NOTES(
            id = "notes",
            aliasSimpleName = "DisguiseNotesAlias",
            chatChannelName = "Reminders",
            tapsChannelName = "Alerts",
            activityChannelName = "Updates",
            labelRes = R.string.disguise_name_notes,
            iconRes = R.mipmap.ic_launcher_notes,
            notificationIconRes = R.drawable.ic_notification_notes,
        ),
        WEATHER(
            id = "weather",
            aliasSimpleName = "DisguiseWeatherAlias",
            chatChannelName = "Reminders",
            tapsChannelName = "Alerts",
            activityChannelName = "Updates",
            labelRes = R.string.disguise_name_weather,
            iconRes = R.mipmap.ic_launcher_weather,
            notificationIconRes = R.drawable.ic_notification_weather,
        );

        companion object {
            /**
             * Returns null for an unknown id instead of falling back to DEFAULT, which leaves the
             * fallback to the caller.
             */
            fun fromId(id: String): Identity? = entries.firstOrNull { it.id == id }
        }
    }

    /** Channel id for activity notifications. */
    const val ACTIVITY_CHANNEL_ID = "hookr_activity_notifications"

    private const val EXTRA_PREFER_SMALL_ICON = "android.app.preferSmallIcon"

    /**
     * Example: package p with CALCULATOR resolves to p.DisguiseCalculatorAlias. aliasSimpleName
     * must match a declared alias.
     */
    private fun aliasComponent(context: Context, identity: Identity): ComponentName =
        ComponentName(context.packageName, "${context.packageName}.${identity.aliasSimpleName}")

    /**
     * Enables the alias of [identity] and disables every other alias, without
     * killing the app. Also re-pushes the notification channels with the new
     * identity's names and cancels all shown notifications.
     *
     * Returns false if anything throws.
     */
    fun applyDisguise(context: Context, identity: Identity): Boolean {
        // Every alias is written, even ones already in the right state, so on success exactly one
        // alias is explicitly enabled. If a call throws partway, aliases already written keep
        // their new state and false is returned. DONT_KILL_APP keeps the running process alive
        // through the change.
        return try {
            val pm = context.packageManager
            for (candidate in Identity.entries) {
                val target = if (candidate == identity) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
                pm.setComponentEnabledSetting(aliasComponent(context, candidate), target, PackageManager.DONT_KILL_APP)
            }
            // Channels are renamed before notifications are cancelled, so anything posted
            // afterwards appears under the new names.
            refreshChannelNames(context, identity)
            // Drop any shown notifications; they still reflect the old identity.
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.cancelAll()
            Log.d("AppDisguise", "Applied disguise: ${identity.id}")
            true
        } catch (t: Throwable) {
            Log.e("AppDisguise", "Failed to apply disguise ${identity.id}", t)
            false
        }
    }

    /**
     * Checks aliases in declaration order and returns the first one explicitly enabled. DEFAULT
     * also wins while its state is still the manifest default, which covers a fresh install.
     * Example: after applyDisguise(NOTES), DEFAULT is disabled and NOTES is enabled, so NOTES is
     * returned. If nothing qualifies, DEFAULT is the fallback.
     */
    fun currentDisguise(context: Context): Identity {
        val pm = context.packageManager
        for (candidate in Identity.entries) {
            val state = pm.getComponentEnabledSetting(aliasComponent(context, candidate))
            if (
                state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && candidate == Identity.DEFAULT)
            ) {
                return candidate
            }
        }
        return Identity.DEFAULT
    }

    /**
     * Updates the recents-screen card (label + icon bitmap) for the given
     * identity.
     *
     * Best-effort: any throw is logged and swallowed.
     */
    fun applyTaskDescription(activity: Activity, identity: Identity) {
        // Uses the deprecated TaskDescription constructor that takes a label and a bitmap, hence
        // the suppression.
        try {
            val label = activity.getString(identity.labelRes)
            val bitmap = BitmapFactory.decodeResource(activity.resources, identity.iconRes)
            @Suppress("DEPRECATION")
            activity.setTaskDescription(ActivityManager.TaskDescription(label, bitmap))
        } catch (t: Throwable) {
            Log.e("AppDisguise", "Failed to update task description for ${identity.id}", t)
        }
    }

    // ---- Message notification channels per disguise --------------------------
    // The chat/taps channel ids are the same for every identity; only the
    // displayed channel names follow the active identity.

    /** Channel id for incoming chat messages — STABLE across identities. */
    const val CHAT_CHANNEL_ID = "hookr_chat_notifications"

    /** Channel id for incoming taps — STABLE across identities. */
    const val TAPS_CHANNEL_ID = "hookr_taps_notifications"

    /**
     * Builds a high-importance message channel labeled to match [identity].
     * [isTap] picks the taps vs. chat channel id + name pair.
     */
    fun messageChannel(context: Context, identity: Identity, isTap: Boolean): NotificationChannel {
        // The id comes from the fixed constants and only the name from identity, so building this
        // for another identity gives the same channel id with a different name.
        val channel = NotificationChannel(
            if (isTap) TAPS_CHANNEL_ID else CHAT_CHANNEL_ID,
            if (isTap) identity.tapsChannelName else identity.chatChannelName,
            NotificationManager.IMPORTANCE_HIGH,
        )
        // The descriptions are identical for every identity.
        channel.description = if (isTap) {
            "Notifications for incoming taps"
        } else {
            "Notifications for new chat messages"
        }
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.setShowBadge(true)
        // The bundled sound is attached with notification-usage audio attributes.
        channel.setSound(
            messageSoundUri(context),
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build(),
        )
        return channel
    }

    /**
     * Extras for notification builders. Sets `android.app.preferSmallIcon` for
     * every identity except [Identity.DEFAULT].
     */
    fun notificationExtras(context: Context): Bundle {
        // The disguise is looked up on every call, so each builder reflects the alias state at
        // build time. DEFAULT gets an empty bundle that adds nothing.
        val identity = currentDisguise(context)
        val bundle = Bundle()
        if (identity != Identity.DEFAULT) {
            bundle.putBoolean(EXTRA_PREFER_SMALL_ICON, true)
        }
        return bundle
    }

    /** `android.resource://<pkg>/...` URI for bundled chat sound. */
    fun messageSoundUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/${R.raw.hookr_message}")

    /**
     * Creates or updates both message channels for the given identity
     * (defaults to the current one).
     */
    fun ensureMessageChannels(context: Context, identity: Identity = currentDisguise(context)) {
        // createNotificationChannel on an existing id updates the displayed name and description,
        // so this call both creates the channels and renames them.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(messageChannel(context, identity, isTap = false))
        manager.createNotificationChannel(messageChannel(context, identity, isTap = true))
    }

    /**
     * Re-pushes the message channels and, if it already exists, the activity
     * channel with the names of [identity].
     */
    private fun refreshChannelNames(context: Context, identity: Identity) {
        // Message channels are pushed unconditionally, which also creates them when missing.
        ensureMessageChannels(context, identity)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only rename the activity channel if it has been created before.
        if (manager.getNotificationChannel(ACTIVITY_CHANNEL_ID) != null) {
            // Re-registering the existing id with the identity's activity name renames the channel
            // in place.
            manager.createNotificationChannel(
                NotificationChannel(
                    ACTIVITY_CHANNEL_ID,
                    identity.activityChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
    }
}
