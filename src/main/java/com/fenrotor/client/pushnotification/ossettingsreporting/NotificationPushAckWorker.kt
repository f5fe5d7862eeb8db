/*
 * enqueue turns an AckParams into a network-bound job's input Data. doWork rebuilds a JSONObject
 * from that Data's key-value map, hands it to the notifications interface, and maps the returned
 * status code to the job's result.
 */
package com.fenrotor.client.pushnotification.ossettingsreporting

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import config.AppComponentProvider
import java.time.Duration
import org.json.JSONObject

/**
 * Reports to the notifications server that a push reached this device: its parameters are posted
 * as JSON. A 2xx response succeeds, a 5xx or a network error retries, any other code fails.
 */
class NotificationPushAckWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
    /**
     * runCatching turns any throw into a retry, whether it comes from building the JSON or from
     * the call, so a job ends as failed only on a returned code outside 2xx and 5xx.
     */
    override suspend fun doWork(): Result = runCatching {
        // Example: 204 succeeds and 503 retries; 404 fails, and so do 300 and 600, because the
        // ranges are open at the top.
        when (AppComponentProvider.getNotificationsInterface().acknowledgePush(JSONObject(inputData.keyValueMap))) {
            in 200..<300 -> Result.success()
            in 500..<600 -> Result.retry()
            else -> Result.failure()
        }
    }.getOrElse { Result.retry() }

    sealed class AckParams {
        abstract fun toData(): Data

        data class PushReceived(
            val deviceId: String?,
            val incomingNotificationTrigger: Long,
            val notificationId: String,
            val pushHandlerMetadataString: String?,
            val notificationType: String?,
            val priority: Int,
            val originalPriority: Int,
        ) : AckParams() {
            /**
             * These keys become the JSON field names; the metadata is sent as pushHandlerMetadata.
             */
            override fun toData() = workDataOf(
                "deviceId" to deviceId, "incomingNotificationTrigger" to incomingNotificationTrigger,
                "notificationId" to notificationId, "pushHandlerMetadata" to pushHandlerMetadataString,
                "notificationType" to notificationType, "priority" to priority, "originalPriority" to originalPriority)
        }
    }

    companion object {
        @JvmStatic
        fun enqueue(context: Context, params: AckParams) {
            // Exponential backoff from 10 seconds: retries wait about 10, 20, then 40 seconds, up
            // to WorkManager's maximum.
            val request = OneTimeWorkRequest.Builder(NotificationPushAckWorker::class.java)
                .setInputData(params.toData())
                .setConstraints(Constraints(NetworkType.CONNECTED))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(10))
                .build()
            // This is not unique work, so every call adds a separate job.
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
