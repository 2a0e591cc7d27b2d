/*
 * Builds Firebase options from a JSON config string, reuses or recreates a secondary Firebase app
 * under a fixed name with those options, and asks that app's messaging component for a push token.
 * The token reaches onToken only when the task succeeds. The method is synchronized, so concurrent
 * calls cannot delete and initialise the named app at the same time, and any setup failure is
 * logged instead of thrown.
 */
package com.talrator

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/** Obtains a push token from a Firebase project described by a JSON config. */
object PushFirebase {
    private const val TAG = "FCM"
    private const val SELF_HOSTED_APP = "selfhosted"

    @Synchronized
    fun selfHostedToken(context: Context, configJson: String, onToken: (String) -> Unit) {
        try {
            // getString throws if any of the four keys is missing, so the catch below logs it and
            // no token is requested.
            val config = JSONObject(configJson)
            val options = FirebaseOptions.Builder()
                .setApplicationId(config.getString("applicationId"))
                .setProjectId(config.getString("projectId"))
                .setApiKey(config.getString("apiKey"))
                .setGcmSenderId(config.getString("senderId"))
                .build()
            val appContext = context.applicationContext
            var app = FirebaseApp.getApps(appContext).find { it.name == SELF_HOSTED_APP }
            // A previously initialised app with different options is replaced.
            if (app != null && app.options != options) {
                app.delete()
                app = null
            }
            app = app ?: FirebaseApp.initializeApp(appContext, options, SELF_HOSTED_APP)
            // The listener may run after this method has returned and outside its lock; a failed
            // task is only logged.
            app.get(FirebaseMessaging::class.java).token.addOnCompleteListener { task ->
                if (task.isSuccessful) onToken(task.result) else Log.w(TAG, "Self-hosted push token failed", task.exception)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Self-hosted Firebase setup failed; continuing without its push", e)
        }
    }
}
