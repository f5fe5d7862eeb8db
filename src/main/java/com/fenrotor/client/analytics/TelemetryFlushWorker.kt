package com.fenrotor.client.analytics

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import events.EventUploader

/**
 * Sends the events still waiting when the app leaves (queued or kept from a failed send) once a
 * network is there; it retries until they are sent.
 */
class TelemetryFlushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result =
        if (EventUploader.getInstance().upload()) Result.success() else Result.retry()

    companion object {
        const val WORK_NAME = "TelemetryFlushWorker"

        @JvmStatic
        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<TelemetryFlushWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
