// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): an app's push token, the
// service that receives pushes, and a push with its data map.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging internal constructor(app: FirebaseApp) {
    /** Made once for this app: its sender id and a random part. */
    private val tokenValue = "${app.options.gcmSenderId}:${UUID.randomUUID()}"

    /** Completes at once with this app's token. */
    val token: Task<String>
        get() = Task(tokenValue)
}

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
