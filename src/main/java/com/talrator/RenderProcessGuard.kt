/*
 * Wraps a WebView's client so that, when the renderer process dies, a JSON report is built and
 * committed to private shared preferences before default handling continues. The report combines
 * the death detail, state read from MainActivity, a memory snapshot, the last recordTrim signal,
 * device data and the setContext pairs. Only one report is stored: a newer death overwrites an
 * unread one, and takeReport returns it once.
 */
package com.talrator

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * Diagnostics for the WebView renderer process.
 *
 * `onRenderProcessGone` fires when the renderer dies. This guard persists the death reason
 * and a memory snapshot synchronously, then returns false so the default handling proceeds.
 * The persisted report can be picked up later with [takeReport].
 */
object RenderProcessGuard {
    private const val TAG = "RenderProcessGuard"
    private const val PREFS = "render_process_guard"
    private const val KEY_REPORT = "last_report"
    /**
     * Turns the byte counts from ActivityManager.MemoryInfo into whole megabytes, e.g.
     * 3,221,225,472 / 1,048,576 = 3072.
     */
    private const val MB = 1024L * 1024L

    /**
     * Captured when this object is first initialised, so uptimeSec counts from first use of
     * RenderProcessGuard.
     */
    private val startedAt = SystemClock.elapsedRealtime()

    /** Last onTrimMemory signal, kept in-process for context on the next death. */
    @Volatile private var lastTrimLevel: Int? = null
    /**
     * Stays 0 until the first recordTrim call, but the report includes lastTrim only once a level
     * has been set.
     */
    @Volatile private var lastTrimAt: Long = 0

    /**
     * Interpose on the WebViewClient so renderer death is observed while all other callbacks
     * are forwarded to the existing client.
     */
    fun install(webView: WebView) {
        // Wrap only once.
        if (webView.webViewClient is GuardedClient) return
        // The existing client becomes the delegate, so behaviour set before install is kept;
        // assigning another client later replaces this wrapper.
        webView.webViewClient = GuardedClient(webView.webViewClient)
    }

    /**
     * Only the most recent level and its time are kept; earlier signals are overwritten.
     */
    fun recordTrim(level: Int) {
        lastTrimLevel = level
        lastTrimAt = SystemClock.elapsedRealtime()
    }

    /**
     * Sets a key→value that is embedded in every future renderer-death report.
     * Pass null/empty to clear a key.
     */
    fun setContext(key: String, value: String?) {
        // Uses the same lock buildReport takes when copying the map, so a report never sees a
        // half-updated map.
        synchronized(crashContext) {
            if (value.isNullOrEmpty()) crashContext.remove(key) else crashContext[key] = value
        }
    }

    /**
     * Insertion-ordered, so keys appear in the report in the order first set; setting an existing
     * key again changes its value without moving it.
     */
    private val crashContext = LinkedHashMap<String, String>()

    /**
     * Returns the most recent persisted death report (and clears it), or null.
     */
    fun takeReport(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // No stored report means null is returned and nothing is written.
        val report = prefs.getString(KEY_REPORT, null) ?: return null
        // apply() writes asynchronously, but the in-memory preferences drop the key at once, so an
        // immediate second call returns null.
        prefs.edit().remove(KEY_REPORT).apply()
        return report
    }

    private class GuardedClient(private val inner: WebViewClient) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            inner.shouldOverrideUrlLoading(view, request)

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? =
            inner.shouldInterceptRequest(view, request)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) =
            inner.onPageStarted(view, url, favicon)

        override fun onPageFinished(view: WebView, url: String?) = inner.onPageFinished(view, url)

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) = inner.onReceivedError(view, request, error)

        /**
         * Any failure while building or writing the report is logged and does not change the
         * return value.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Record synchronously; commit() so the report is written before the process may be torn down.
            runCatching {
                val report = buildReport(view.context, detail)
                Log.e(TAG, "WebView renderer gone: $report")
                view.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_REPORT, report.toString()).commit()
            }.onFailure { Log.e(TAG, "Failed to record renderer death", it) }
            // false leaves the death unhandled so default handling follows; the report is already
            // written, or its failure logged, by this point.
            return false
        }
    }

    private fun buildReport(context: Context, detail: RenderProcessGoneDetail): JSONObject {
        // One reading serves both uptime and trim age, so the two durations share the same
        // reference point.
        val elapsed = SystemClock.elapsedRealtime()
        return JSONObject().apply {
            put("timestamp", System.currentTimeMillis())
            put("didCrash", detail.didCrash())
            put("rendererPriorityAtExit", priorityName(detail.rendererPriorityAtExit()))

            // What was on screen when the renderer died.
            put("route", MainActivity.activeRoute ?: "")
            put("foreground", MainActivity.inForeground)

            // Integer division truncates, e.g. 125,900 ms of uptime becomes 125.
            put("uptimeSec", (elapsed - startedAt) / 1000)

            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            put("memory", JSONObject().apply {
                put("availMb", mi.availMem / MB)
                put("totalMb", mi.totalMem / MB)
                put("thresholdMb", mi.threshold / MB)
                put("lowMemory", mi.lowMemory)
                put("memoryClassMb", am.memoryClass)
                put("largeMemoryClassMb", am.largeMemoryClass)
                put("lowRamDevice", am.isLowRamDevice)
            })

            lastTrimLevel?.let { level ->
                put("lastTrim", JSONObject().apply {
                    put("level", trimName(level))
                    put("secondsAgo", (elapsed - lastTrimAt) / 1000)
                })
            }

            put("device", JSONObject().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("sdk", Build.VERSION.SDK_INT)
                put("webView", WebView.getCurrentWebViewPackage()?.versionName ?: "")
                // A failed package lookup or a null versionName both give an empty string instead
                // of aborting the report.
                put("app", runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }.getOrNull() ?: "")
                val m = context.resources.displayMetrics
                put("screen", "${m.widthPixels}x${m.heightPixels}@${m.density}")
            })

            // Caller-supplied context (see setContext).
            synchronized(crashContext) {
                // The map is copied under the lock, so later setContext calls do not alter this
                // report; an empty map adds no context key.
                if (crashContext.isNotEmpty()) put("context", JSONObject(crashContext.toMap()))
            }
        }
    }

    /**
     * Unknown priorities are written as their number.
     */
    private fun priorityName(priority: Int): String = when (priority) {
        WebView.RENDERER_PRIORITY_BOUND -> "bound"
        WebView.RENDERER_PRIORITY_IMPORTANT -> "important"
        WebView.RENDERER_PRIORITY_WAIVED -> "waived"
        else -> priority.toString()
    }

    /**
     * Any level not listed below, e.g. 42, is written as "42".
     */
    private fun trimName(level: Int): String = when (level) {
        android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "complete"
        android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "moderate"
        android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "background"
        android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "ui_hidden"
        android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "running_critical"
        android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "running_low"
        android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "running_moderate"
        else -> level.toString()
    }
}
