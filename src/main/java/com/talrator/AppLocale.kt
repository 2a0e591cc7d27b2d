package com.talrator

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.util.Log
import org.json.JSONObject

/**
 * Per-app language selection (Android 13+ `LocaleManager`). On older versions the
 * app simply follows the system language. No androidx dependency — raw platform API.
 */
object AppLocale {
    private const val TAG = "AppLocale"

    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /** JSON `{"app": "<lang tags>", "system": "<lang tags>"}`; empty tags = follow system. Null if unsupported. */
    fun stateJson(context: Context): String? {
        // Guards every LocaleManager call, since that class exists only from API 33.
        if (!isSupported()) return null
        return try {
            // A missing service is reported the same way as an unsupported version.
            val lm = context.getSystemService(LocaleManager::class.java) ?: return null
            JSONObject()
                .put("app", lm.applicationLocales.toLanguageTags())
                .put("system", lm.systemLocales.toLanguageTags())
                .toString()
        } catch (e: Exception) {
            Log.w(TAG, "Reading app locale failed", e); null
        }
    }

    /** Set the app's language. Empty tags resets to follow the system language. */
    fun set(context: Context, languageTags: String): Boolean {
        if (!isSupported()) return false
        return try {
            val lm = context.getSystemService(LocaleManager::class.java) ?: return false
            // Tags are comma-separated; an empty string yields an empty list, which clears the
            // override.
            lm.applicationLocales = LocaleList.forLanguageTags(languageTags)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Setting app locale failed", e); false
        }
    }
}
