package com.fenrotor.client.pushnotification.actions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** A notification's action button (PushMessageDispatcher): handled without opening the client. */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationIntentHandler.handleIntent(context, intent, false)
    }
}
