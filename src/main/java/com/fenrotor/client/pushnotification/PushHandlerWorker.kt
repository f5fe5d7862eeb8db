/*
 * Runs each incoming push message as background work: enqueueWork copies the message's priorities
 * and data payload into WorkManager input data and queues it under one shared unique name, so
 * pushes are handled one after another. doWork then initializes the app, schedules a search-index
 * sync for heartbeat pushes and enqueues a receipt acknowledgement. Only when the user allows
 * notifications does it hand the payload to PushMessageDispatcher (when a "version" key is
 * present) or to PushMessageReceiver (otherwise). Any exception along the way is logged and ends
 * the work as failed, without a retry.
 */
package com.fenrotor.client.pushnotification

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import app.device.PreferencesHelper
import app.flags.FeatureFlags
import com.google.firebase.messaging.RemoteMessage
import com.fenrotor.client.ossearch.OSSearchIndexSyncWorker
import com.fenrotor.client.pushnotification.ossettingsreporting.NotificationPushAckWorker
import com.fenrotor.client.startup.StartupHelper
import app.startup.AppInitializer
import androidx.core.app.NotificationManagerCompat
import logging.Logger
import ok.TimeProvider
import rj.PushMessageReceiver
import rj.PushReceiptReporter
import wj.PushMessageDispatcher
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import common.ServiceLocator

/**
 * Worker class for handling push notifications.
 */
class PushHandlerWorker(appContext: Context, private val parameters: WorkerParameters) :
    CoroutineWorker(appContext, parameters) {
    var notificationHandler = PushMessageDispatcher()
    var messageHandler = PushMessageReceiver()

    /**
     * Everything in this block is wrapped, so any throw, including one from initialization, is
     * logged in onFailure and becomes Result.failure(), which WorkManager does not retry.
     */
    override suspend fun doWork(): Result = runCatching {
        AppInitializer.initialize(applicationContext)

        StartupHelper.runStartup(applicationContext)

        val notifData = parameters.inputData

        val notificationVersion = notifData.getString("version")
        Logger.info("MessageReceivedWorker", "NotificationVersion: $notificationVersion")
        ServiceLocator.getInstance().attach(applicationContext)
        syncSearchIndexOnHeartbeat(notifData)
        // Acknowledgement and receipt reporting happen before the notifications-enabled check, so
        // they run even when the user has turned notifications off.
        processAcknowledgement()

        if (NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
            if (notificationVersion != null) {
                // Every input value is converted to a string, so the Int priorities put by
                // enqueueWork arrive as text, e.g. priority 1 becomes "1".
                notificationHandler.dispatch(applicationContext, notifData.keyValueMap.mapValues { it.value?.toString() } )
            } else {
                // Unversioned payloads carry their content under "message"; if that key is absent,
                // null is passed to the receiver.
                val message = notifData.getString("message")
                Logger.info("MessageReceivedWorker", "Message: $message")
                messageHandler.handleMessage(applicationContext, message)
            }
        }
    }.fold(
        onSuccess = {
            Logger.info("MessageReceivedWorker", "PushHandlerWorker completed successfully.")
            Result.success()
        },
        onFailure = { t ->
            Logger.error("MessageReceivedWorker", "PushHandlerWorker failed with error: ${t.message}", t)
            Result.failure()
        }
    )

    /**
     * Enqueues a PushReceived acknowledgement built from the input data and the current time;
     * without a "notificationId" nothing is enqueued, while missing metadata or type are passed on
     * as null.
     */
    fun acknowledgeNotification() {
        val notifData = parameters.inputData

        // Get the notification priority information from the data bundle
        // Default to 0 if not found
        val notificationPriority = notifData.getInt("priority", 0)
        val originalPriority = notifData.getInt("originalPriority", 0)

        val notificationId = notifData.getString("notificationId") ?: return
        val currentTime = TimeProvider().currentTimeMillis()

        val notificationAcknowledgementMetaData = notifData.getString("ack-metadata")
        val notificationType = notifData.getString("notificationType")
        NotificationPushAckWorker.enqueue(
            applicationContext, NotificationPushAckWorker.AckParams.PushReceived(
                deviceId = PreferencesHelper.mDeviceId, incomingNotificationTrigger = currentTime, notificationId = notificationId,
                pushHandlerMetadataString = notificationAcknowledgementMetaData, notificationType = notificationType,
                priority = notificationPriority, originalPriority = originalPriority)
        )
    }

    fun processAcknowledgement() {
        acknowledgeNotification()

        // Receipt reporting is separate from the acknowledgement above and runs only while the
        // feature flag is on.
        if (FeatureFlags.getInstance().isPushReceiptReportingEnabled()) {
            PushReceiptReporter.report(applicationContext)
        }
    }

    fun syncSearchIndexOnHeartbeat(notifData: Data) {
        val notificationType = notifData.getString("notificationType")
        // Exact, case-sensitive match: a type of "heartbeat" or a null type schedules nothing.
        if (notificationType == "Heartbeat") {
            OSSearchIndexSyncWorker.scheduleImmediateSync(applicationContext)
        }
    }

    companion object {
        /**
         * Enqueues this worker as unique work carrying the push message data.
         */
        @JvmStatic
        fun enqueueWork(appContext: Context, remoteMessage: RemoteMessage) {
            // Priorities go first and payload entries after, so a payload key named "priority" or
            // "originalPriority" overwrites the message value in the builder; e.g. priority 1 with
            // data {version=2} yields priority=1, originalPriority and version="2".
            val notificationMetaData = listOf<Pair<String, Any>>(
                "priority" to remoteMessage.priority,
                "originalPriority" to remoteMessage.originalPriority) +
                    remoteMessage.data.asIterable().map { entry ->
                        entry.key to entry.value
                    }
            val dataBuilder = Data.Builder()

            notificationMetaData.forEach { e ->
                dataBuilder.put(e.first, e.second)
            }

            val builder = OneTimeWorkRequest.Builder(PushHandlerWorker::class.java)
                .setInputData(dataBuilder.build())

            // Expedited execution is requested only on Android 12 or later and only for
            // high-priority messages; if the app's expedited quota is used up, the work still runs
            // as ordinary work instead of being rejected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                remoteMessage.priority == RemoteMessage.PRIORITY_HIGH) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }

            val request = builder.build()

            // All pushes share one unique name: APPEND_OR_REPLACE chains each new request after
            // the pending ones so messages run in arrival order, and if earlier work failed or was
            // cancelled the chain is replaced rather than the new request inheriting that failure.
            WorkManager.getInstance(appContext.applicationContext)
                .enqueueUniqueWork("PushHandlerWorkUniqueWork", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
