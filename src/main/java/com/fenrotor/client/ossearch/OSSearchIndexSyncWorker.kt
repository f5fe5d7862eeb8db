package com.fenrotor.client.ossearch

import android.content.Context
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import config.AppComponentProvider
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import logging.Logger
import shortcut.ShortcutHelper

/**
 * A background worker that periodically syncs the OS search index into searchable shortcuts.
 */
public class OSSearchIndexSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    val dispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Epoch milliseconds, in the same units as the stored next-sync time.
     */
    val timeProvider: () -> Long = { System.currentTimeMillis() }

    override suspend fun doWork(): Result {
        // Check if we are allowed to sync now
        val nextSync =
            withContext(dispatcher) { SearchIndexSyncSchedule.nextAllowedSync(applicationContext) }
        // Both values are epoch milliseconds. Returning success here means WorkManager does not
        // retry an early run.
        if (timeProvider() < nextSync) {
            Logger.i(LOG_TAG, "Skipping OS search sync, not yet due")
            return Result.success()
        }
        Logger.i(LOG_TAG, "Starting OS search index sync")

        // One cache is created per run and shared by all the concurrent thumbnail fetches.
        val thumbnailCache = withContext(dispatcher) { ThumbnailCache.create() }

        // Use coroutineScope to ensure all child coroutines (like our async calls)
        // are completed or cancelled before we return the final result.
        return coroutineScope {
            // Report start of sync
            SearchIndexAnalytics.reportSyncStarted()

            // runCatching also captures cancellation, so onFailure must see it: a
            // CancellationException maps to failure, and anything else maps to retry.
            val result = runCatching {
                // Fetch the latest SearchIndex items
                val data = AppComponentProvider.getNotificationsInterface().fetchOSSearchResults()

                withContext(dispatcher) { ShortcutManagerCompat.removeAllDynamicShortcuts(applicationContext) }

                val numAvailableShortcuts =
                    withContext(dispatcher) {
                        ShortcutHelper.availableShortcutCount(applicationContext)
                    }
                // Keeps that many items from the front. With 10 items and a count of 3, only the
                // first 3 become shortcuts.
                val shortcuts = data.searchIndexItems
                    // Take as many items as there are free slots.
                    .take(numAvailableShortcuts)

                    // Generate new shortcuts for each item.
                    .map { item ->
                        async {
                            // The items run concurrently, and awaitAll returns the pairs in input
                            // order. Each shortcut keeps its fetch result so the statistics can
                            // count thumbnail outcomes.
                            val result = ShortcutHelper.fetchThumbnail(
                                item,
                                thumbnailCache,
                                dispatcher,
                                applicationContext,
                            )

                            ShortcutHelper.createShortcut(
                                item,
                                result.bitmap,
                                applicationContext,
                            ) to result
                        }
                    }
                    // Await all the created shortcuts
                    .awaitAll()

                // Set the shortcuts and save the next allowed sync time.
                withContext(dispatcher) {
                    ShortcutManagerCompat.setDynamicShortcuts(
                        applicationContext,
                        shortcuts.map { it.first },
                    )

                    // This is stored only after the shortcuts step returns, so a throw there
                    // leaves the old time in place and the retry is not skipped as not yet due.
                    // The 1000L keeps the product in Long milliseconds: with 3600 seconds, the
                    // result is now + 3,600,000.
                    SearchIndexSyncSchedule.setNextAllowedSync(
                        applicationContext,
                        timeProvider() + data.refreshIntervalSeconds * 1000L,
                    )
                }

                // The data is returned as well, because totalItems counts every fetched item,
                // including dropped ones, while totalShortcuts counts only the created ones.
                data to shortcuts
            }

            // Check the result of the execution
            result.fold(
                onSuccess = { (data, shortcuts) ->
                    Logger.i(
                        LOG_TAG,
                        "OS search index sync completed. Set ${shortcuts.size} shortcuts.",
                    )
                    SearchIndexAnalytics.reportSyncCompleted(
                        SearchIndexAnalytics.SearchIndexSyncStats(
                            totalItems = data.searchIndexItems.size,
                            url = data.searchIndexItems
                                .count { it.thumbnailUrl.isNotEmpty() },
                            cachedThumbnails = shortcuts
                                .count { !it.second.isFailed && it.second.bitmap != null },
                            totalShortcuts = shortcuts.size,
                        ).copy(
                            failedThumbnails = shortcuts
                                .count { it.second.isFailed },
                            missingThumbnails = shortcuts
                                .count { it.second.bitmap == null },
                        ),
                    )
                    Result.success()
                },
                onFailure = { e ->
                    if (e is CancellationException) {
                        // A CancellationException means the work was cancelled;
                        // return a failure instead of a retry.
                        return@fold Result.failure()
                    }

                    // For all other throwables, log an error and return a retry.
                    Logger.e(LOG_TAG, "Error syncing OS search results: ${e.message}")
                    Result.retry()
                },
            )
        }
    }

    public companion object {

        private const val LOG_TAG = "OSSearchIndexSyncWorker"

        /**
         * Triggers an immediate, one-time sync of the OS search index.
         */
        public fun scheduleImmediateSync(context: Context) {
            Logger.i(LOG_TAG, "Scheduling immediate OS search index sync")

            val oneTimeRequest = OneTimeWorkRequestBuilder<OSSearchIndexSyncWorker>()
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                        requiresBatteryNotLow = true,
                        requiresStorageNotLow = true,
                    ),
                )
                .build()

            // Use KEEP so a pending or running sync is not replaced.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    "fetch_search_results",
                    ExistingWorkPolicy.KEEP,
                    oneTimeRequest,
                )
        }

        /**
         * Schedules the periodic sync with specific execution preferences.
         *
         * @param context The context whose application context is used.
         */
        public fun schedulePeriodicSync(context: Context) {
            Logger.i(LOG_TAG, "Scheduling periodic OS search index sync")

            // Each run still checks the stored next-sync time, so a daily run may exit early.
            val repeatInterval = Duration.ofDays(1)

            val periodicRequest = PeriodicWorkRequestBuilder<OSSearchIndexSyncWorker>(
                repeatInterval = repeatInterval,
            )
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                        requiresBatteryNotLow = true,
                        requiresStorageNotLow = true,
                    ),
                )
                .build()

            // KEEP leaves an already enqueued periodic request untouched, so a changed interval or
            // constraints take effect only after it is cancelled.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    "periodic_fetch_search_results",
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodicRequest,
                )
        }

        /**
         * Cancels the previously enqueued periodic sync.
         */
        public fun cancelPeriodicSync(context: Context) {
            // The name must match the one used in schedulePeriodicSync.
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork("periodic_fetch_search_results")
        }

        /**
         * Cancels the previously enqueued immediate sync.
         */
        public fun cancelImmediateSync(context: Context) {
            // The name must match the one used in scheduleImmediateSync.
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork("fetch_search_results")
        }
    }
}
