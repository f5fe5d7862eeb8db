/*
 * Calls a notification action's endpoint in the background: enqueueAction stores the URL and body
 * as input data and queues a network-constrained, uniquely named request, and doWork later POSTs
 * the body as JSON. The URL is called only when UrlDomainValidator accepts it against the stored
 * app domain. The HTTP status decides the outcome, and thrown errors lead to WorkManager retries
 * with exponential backoff.
 */
package com.fenrotor.client.pushnotification.actions

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.device.PreferencesHelper
import config.AppComponentProvider
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import logging.Logger
import sj.UrlDomainValidator
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class NotificationActionEndpointWorker(context: Context, private val parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    /**
     * Runs on the IO dispatcher because execute() blocks the thread until the response arrives.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        // A missing URL cannot be fixed by retrying, so the work fails at once; a missing body is
        // sent as an empty string.
        val actionUrl = parameters.inputData.getString("action-url") ?: return@withContext Result.failure()
        val actionBody = parameters.inputData.getString("action-body") ?: ""

        // Exceptions from parsing, the network call or the domain lookup are caught here and
        // mapped to Result.retry(), so a timed-out call is repeated after 5 s, 10 s, 20 s and so
        // on.
        return@withContext runCatching {
            val url = Uri.parse(actionUrl)
            // If no app domain is stored, the !! throws and the onFailure branch turns that into a
            // retry.
            val appDomain = PreferencesHelper.getAppDomain()!!
            if (!UrlDomainValidator.isAllowed(url, appDomain)) {
                Logger.warn("NotificationActionEndpointWorker: URL rejected by domain check. host=${url.host} appDomain=$appDomain")
                return@runCatching Result.failure()
            }
            Logger.debug("NotificationActionEndpointWorker: calling $actionUrl")
            Request.Builder()
                .url(actionUrl)
                .post(actionBody.toRequestBody("application/json".toMediaType()))
                .build()
                .let { AppComponentProvider.getHttpClient().newCall(it).execute() }
                .use {
                    Logger.debug("NotificationActionEndpointWorker: response ${it.code} for $actionUrl")
                    // 2xx succeeds, 5xx retries with backoff, and anything else, e.g. 404, fails
                    // for good; use closes the response before the result is returned.
                    return@runCatching when (it.code) {
                        in 200 ..< 300 -> Result.success()
                        in 500 ..< 600 -> Result.retry()
                        else -> Result.failure()
                    }
                }
        }.fold(
            onSuccess = { it },
            onFailure = { Result.retry() }
        )
    }

    companion object {
        /**
         * Enqueue a notification action request with a unique work name.
         * If a request with the same name already exists, the new request is dropped.
         */
        fun enqueueAction(context: Context, actionId: String, notificationId: String, actionUrl: String, actionBody: String) {
            // Work starts only with a connected network; the unique name combines both ids, e.g.
            // action "reply" on notification "n1" gives "notification-action-reply-n1", so the
            // same action on another notification is queued separately, and KEEP only skips while
            // the earlier request is unfinished.
            val work = OneTimeWorkRequest.Builder(NotificationActionEndpointWorker::class.java)
                .setInputData(workDataOf("action-url" to actionUrl, "action-body" to actionBody))
                .setConstraints(Constraints(NetworkType.CONNECTED))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(5))
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork("notification-action-$actionId-$notificationId", ExistingWorkPolicy.KEEP, work)
        }
    }
}
