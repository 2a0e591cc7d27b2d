/*
 * Runs a foreground service that keeps the CPU and Wi-Fi awake while the in-app updater works, and
 * owns the progress and result notifications for it. Callers launch it with start, refresh
 * progress with updateProgress, end it with stop and post the outcome with showResult. The static
 * instance field lets stop reach the running service from any thread by posting finish to the main
 * looper. onStartCommand must promote to foreground before anything else and only then takes the
 * locks; finish, onDestroy and onTimeout all pass through releaseLocks.
 */
package com.talrator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Foreground host for the in-app updater. While it runs we hold a partial
 * wake lock and a Wi-Fi lock, and a silent ongoing notification doubles as the
 * FGS anchor plus a light progress readout.
 *
 *  * [updateProgress] refreshes the progress notification and can switch it to
 *    a "verifying" label.
 *  * The service finishes as soon as [ApkUpdater.isBusy] is false, releasing
 *    the wake/Wi-Fi locks.
 *
 * The outcome is shown in a *separate* result notification ([showResult]).
 * Taps on these notifications open [MainActivity] with a `hookr-apk-update://open`
 * deep link.
 */
class ApkUpdateService : Service() {
    /**
     * Started-only service: binding is not supported, so null is returned.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Non-null only between a successful acquireLocks and the next releaseLocks.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * The first notification is built from the updater's current percent, so the foreground anchor
     * shows real progress at once. Every path returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it, and another start call is needed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = progressNotification(this, ApkUpdater.progressPercent())
        try {
            // From Q the data-sync foreground type is passed explicitly; older versions use the
            // overload that takes no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(PROGRESS_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(PROGRESS_ID, notification)
            }
        } catch (t: Throwable) {
            // When promotion fails, the service stops before instance is set or any lock is taken,
            // so there is nothing to release.
            Log.w(TAG, "startForeground failed", t)
            stopSelf()
            return START_NOT_STICKY
        }
        // Set only after startForeground succeeded, so stop never reaches a service that is not
        // yet in the foreground.
        instance = this
        acquireLocks()
        // Handles a start that arrives after the updater is already idle: the service leaves at
        // once instead of holding locks with no work.
        if (!ApkUpdater.isBusy) finish()
        return START_NOT_STICKY
    }

    // The system's foreground-service time limit was reached: release the locks and stop.
    override fun onTimeout(startId: Int, fgsType: Int) { finish() }

    /**
     * The identity check stops an older service being destroyed from clearing a newer one. Calling
     * releaseLocks after finish does nothing, because finish already nulled the fields.
     */
    override fun onDestroy() {
        if (instance === this) instance = null
        releaseLocks()
        super.onDestroy()
    }

    /**
     * Releases the locks, removes the progress notification along with the foreground state, then
     * asks the system to stop. onDestroy follows.
     */
    private fun finish() {
        releaseLocks()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Each lock is created only while its field is null, so repeated start commands never stack
     * locks. A failure in either block is swallowed and leaves that field null, and the update
     * continues without that lock.
     */
    private fun acquireLocks() {
        if (wakeLock == null) {
            wakeLock = runCatching {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hookr:apk-update").apply {
                    // Not reference-counted, so the single release in releaseLocks frees it
                    // however often acquire ran.
                    setReferenceCounted(false)
                    // The timeout of 3,600,000 ms (one hour) caps the wake lock even if finish is
                    // never reached.
                    acquire(WAKE_LOCK_TIMEOUT_MS)
                }
            }.getOrNull()
        }
        if (wifiLock == null) {
            wifiLock = runCatching {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // The high-performance Wi-Fi mode constant is deprecated on newer API levels,
                // hence the suppression.
                @Suppress("DEPRECATION")
                val mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF
                wm.createWifiLock(mode, "hookr:apk-update").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }.getOrNull()
        }
    }

    /**
     * Each release is guarded by isHeld, because releasing an unheld lock throws, and is also
     * wrapped in runCatching. The fields are cleared afterwards so that a later acquireLocks
     * creates fresh locks.
     */
    private fun releaseLocks() {
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
        wifiLock = null
    }

    /**
     * Picks the title and body keys that showResult uses.
     */
    enum class ResultKind { READY, NEEDS_PERMISSION, FAILED }

    companion object {
        private const val TAG = "ApkUpdateService"

        /** Notification string keys, resolved through [NotificationStrings]. */
        const val READY_TITLE = "APK_UPDATE_READY_TITLE"
        const val READY_BODY = "APK_UPDATE_READY_BODY"
        const val PERMISSION_BODY = "APK_UPDATE_PERMISSION_BODY"
        const val FAILED_TITLE = "APK_UPDATE_FAILED_TITLE"
        const val FAILED_BODY = "APK_UPDATE_FAILED_BODY"
        const val DOWNLOADING = "APK_UPDATE_DOWNLOADING"
        const val VERIFYING = "APK_UPDATE_VERIFYING"

        /**
         * Separate channels and ids let the result notification survive when finish removes the
         * progress notification.
         */
        private const val PROGRESS_CHANNEL_ID = "hookr_app_update_progress"
        /**
         * Also used as the request code of the shared open-app PendingIntent.
         */
        private const val PROGRESS_ID = 177995777

        private const val RESULT_CHANNEL_ID = "hookr_app_update"
        private const val RESULT_ID = 177995778

        private const val WAKE_LOCK_TIMEOUT_MS = 3_600_000L

        @Volatile private var instance: ApkUpdateService? = null

        /**
         * startForegroundService requires the service to call startForeground soon after. Launch
         * failures, such as background-start restrictions, are only logged, so the caller gets no
         * signal.
         */
        fun start(context: Context) {
            val intent = Intent(context, ApkUpdateService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (t: Throwable) {
                Log.w(TAG, "Couldn't start the update service", t)
            }
        }

        /**
         * Works even when no service is running, because the progress notification is also
         * cancelled directly.
         */
        fun stop(context: Context) {
            val svc = instance
            if (svc != null) { Handler(Looper.getMainLooper()).post { svc.finish() } }
            runCatching { manager(context).cancel(PROGRESS_ID) }
        }

        /**
         * Updates the live progress notification. A null [percent] shows an
         * indeterminate bar; [verifying] switches the title to the "verifying"
         * label.
         */
        fun updateProgress(context: Context, percent: Int?, verifying: Boolean = false) {
            // The same PROGRESS_ID replaces the foreground notification in place. Failures are
            // ignored.
            runCatching {
                manager(context).notify(PROGRESS_ID, progressNotification(context, percent, verifying))
            }
        }

        fun showResult(context: Context, kind: ResultKind) {
            // Channels are ensured here as well, since a result can be posted without any progress
            // notification having been built.
            ensureChannels(context)
            // Pre-localized strings via NotificationStrings.
            val (titleKey, bodyKey) = when (kind) {
                ResultKind.READY -> READY_TITLE to READY_BODY
                // Keeps the ready title and swaps only the body text.
                ResultKind.NEEDS_PERMISSION -> READY_TITLE to PERMISSION_BODY
                ResultKind.FAILED -> FAILED_TITLE to FAILED_BODY
            }
            val n = baseBuilder(context, RESULT_CHANNEL_ID)
                .setContentTitle(NotificationStrings.text(context, titleKey))
                .setContentText(NotificationStrings.text(context, bodyKey))
                .setCategory(if (kind == ResultKind.FAILED) Notification.CATEGORY_ERROR else Notification.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true) // updates to the same notification don't alert again
                .build()
            // Auto-cancel removes it when tapped; cancelResult removes it from code.
            runCatching { manager(context).notify(RESULT_ID, n) }
        }

        fun cancelResult(context: Context) {
            runCatching { manager(context).cancel(RESULT_ID) }
        }

        private fun manager(context: Context) =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        /**
         * Each channel is created only when missing, so user changes to an existing channel are
         * not overwritten here.
         */
        private fun ensureChannels(context: Context) {
            val mgr = manager(context)
            if (mgr.getNotificationChannel(PROGRESS_CHANNEL_ID) == null) {
                // LOW: visible but silent.
                NotificationChannel(PROGRESS_CHANNEL_ID, "Update download", NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                }.also { mgr.createNotificationChannel(it) }
            }
            if (mgr.getNotificationChannel(RESULT_CHANNEL_ID) == null) {
                // HIGH: shows as a heads-up notification.
                mgr.createNotificationChannel(NotificationChannel(RESULT_CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_HIGH))
            }
        }

        /**
         * CLEAR_TOP with SINGLE_TOP delivers the deep link to an existing MainActivity instead of
         * stacking a new one. NEW_TASK allows the launch from a non-activity context.
         * FLAG_IMMUTABLE gives the explicit mutability that Android 12 and later require.
         */
        private fun openAppIntent(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                data = Uri.parse("hookr-apk-update://open")
            }
            return PendingIntent.getActivity(
                context, PROGRESS_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * The small icon and extras follow the active disguise, and a transparent color adds no
         * tint.
         */
        private fun baseBuilder(context: Context, channelId: String): NotificationCompat.Builder =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(AppDisguise.currentDisguise(context).notificationIconRes)
                .addExtras(AppDisguise.notificationExtras(context))
                .setColor(Color.TRANSPARENT)
                .setContentIntent(openAppIntent(context))

        /**
         * Example: percent 42 while not verifying gives the downloading title, the text "42 %" and
         * a determinate bar at 42/100. A null percent gives no text and an indeterminate bar.
         * Verifying hides the text and makes the bar indeterminate whatever the percent is.
         * FOREGROUND_SERVICE_IMMEDIATE shows the notification without the system's usual
         * foreground-service delay.
         */
        private fun progressNotification(context: Context, percent: Int?, verifying: Boolean = false): Notification {
            ensureChannels(context)
            // Title flips on the "downloading"/"verifying" boundary. Pre-localized
            // strings via NotificationStrings.
            val titleKey = if (verifying) VERIFYING else DOWNLOADING
            return baseBuilder(context, PROGRESS_CHANNEL_ID)
                .setContentTitle(NotificationStrings.text(context, titleKey))
                .setContentText(if (verifying || percent == null) null else "$percent %")
                // Indeterminate while the length is unknown or while verifying.
                .setProgress(100, percent ?: 0, verifying || percent == null)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build()
        }
    }
}
