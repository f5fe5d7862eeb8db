package com.fenrotor.client.pushnotification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import push.PushTokenStore

/** The push host's (Firebase Cloud Messaging) entry: each message goes to PushHandlerWorker. */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        PushHandlerWorker.enqueueWork(applicationContext, message)
    }

    override fun onNewToken(token: String) {
        PushTokenStore().setToken(this, "GcmPlatform", token)
    }
}
