package com.talrator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the installer's verdict on an update session. */
class ApkUpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = ApkUpdater.onInstallStatus(context, intent)
}
