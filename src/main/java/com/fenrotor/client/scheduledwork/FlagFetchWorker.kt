package com.fenrotor.client.scheduledwork

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import com.fenrotor.client.startup.FlagCacheUtils
import com.fenrotor.universalapp.logging.LoggingProtocol
import app.device.PreferencesHelper
import app.flags.FeatureFlags
import state.AppStateTracker
import work.WorkManagerHolder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class FlagFetchWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        private const val FETCH_FLAGS_WORKER_NAME = "fetch_flags"
        private const val TAG = "FlagCacheFetchWorker"
        private const val DAYS_TO_KEEP_WORKER = 8L
        private const val FETCH_INTERVAL_HOURS = 24L

        /**
         * The app's start: records the startup time that [isRecentlyActive] reads and keeps one
         * periodic fetch scheduled, its first run one interval from now.
         */
        @JvmStatic
        fun schedule(context: Context) {
            PreferencesHelper.getPreferences(context).edit()
                .putLong("last_startup_time", System.currentTimeMillis()).apply()
            val request = PeriodicWorkRequestBuilder<FlagFetchWorker>(FETCH_INTERVAL_HOURS, TimeUnit.HOURS)
                .setInitialDelay(FETCH_INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManagerHolder.from(context)
                .enqueueUniquePeriodicWork(FETCH_FLAGS_WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    /**
     * Cancels the scheduled work for fetching feature flags.
     */
    private fun cancelFetchWork() {
        WorkManagerHolder.from(context).cancelUniqueWork(FETCH_FLAGS_WORKER_NAME)
    }

    /**
     * Checks if the app has been active within the last [DAYS_TO_KEEP_WORKER] days.
     *
     * @return `true` if the app has been recently active, `false` otherwise.
     */
    private fun isRecentlyActive(): Boolean {
        val preferences = PreferencesHelper.getPreferences(context)
        val lastStartupTime = preferences.getLong("last_startup_time", 0)
        val currentTime = System.currentTimeMillis()

        // With no stored startup time, the default of 0 makes the gap huge, so the worker counts
        // as inactive. The limit is inclusive: 8 days is 691,200,000 ms.
        return (currentTime - lastStartupTime) <= TimeUnit.DAYS.toMillis(DAYS_TO_KEEP_WORKER)
    }

    /**
     * Executes the flag fetching work.
     *
     * This method is called by [androidx.work.WorkManager] and performs the following steps:
     * 1. Checks if the app is in the foreground and skips the work if true.
     * 2. Determines if behavioral logs should be posted based on [FeatureFlags].
     * 3. Checks for app inactivity and cancels the worker if the app is inactive.
     * 4. Fetches feature flags using [FlagCacheUtils].
     * 5. Logs the result of the fetch operation.
     * 6. Returns [Result.success], [Result.failure], or [Result.retry] based on the outcome.
     *
     * @return A [Result] indicating the outcome of the work.
     */
    override suspend fun doWork(): Result {
        Log.i(TAG, "Scheduled FlagFetchWorker started")

        // WorkManager initiated a scheduled flag fetch request.
        // Drop this flag fetch if the app is in the foreground.
        if (
            FeatureFlags.getInstance().isSkipFlagFetchWorkerInForegroundEnabled() &&
            AppStateTracker.getAppState(context) == "foreground"
        ) {
            Log.i(TAG, "FlagFetchWorker skipped for foreground app")
            LoggingProtocol.logEvent("skip_flag_fetch_worker_app_foreground")
            // Success, not retry, so a skipped foreground run is not rescheduled early.
            return Result.success()
        }

        val loggingEnabled = FeatureFlags.getInstance().isFlagFetchWorkerLoggingEnabled()
        if (loggingEnabled) LoggingProtocol.logEvent("flag_fetch_worker_start")
        else LoggingProtocol.logTimestamp("flag_fetch_worker_start_origin", SystemClock.elapsedRealtime())
        // Logged on every run that gets past the foreground check, whichever logging mode is on.
        LoggingProtocol.logTimestamp("flag_fetch_worker_start", SystemClock.elapsedRealtime())

        var fetchSucceeded = false
        try {
            // Perform the following safeguard checks to determine if we want to continue with the worker.
            // 1. User must have been active within the last DAYS_TO_KEEP_WORKER days.
            if (!isRecentlyActive()) {
                Log.i(TAG, "FlagFetchWorker: Inactivity detected, cancelling work")
                cancelFetchWork()
                // The unique work is cancelled first. Returning failure then ends this run without
                // a retry.
                return Result.failure()
            }
            return try {
                val flagFetchResult = FlagCacheUtils.scheduledFetchFlag(context)
                if (flagFetchResult.isSuccess()) {
                    Log.i(TAG, "FlagFetchWorker successfully fetched and cached flags")
                    fetchSucceeded = true
                    // Stop background work if the client-side fast flag is not true.
                    flagFetchResult.getFlags()?.let {
                        // A missing key yields "", so any value other than "true"
                        // (case-insensitive) cancels future runs. This run still reports success.
                        // A null flag set cancels nothing.
                        if (it.optString("BeginScheduledFlagFetch5", "").lowercase() != "true") {
                            cancelFetchWork()
                        }
                    }
                    Result.success()
                } else {
                    Log.e(TAG, "FlagFetchWorker failed to fetch flags: ${flagFetchResult.getError()}")
                    if (flagFetchResult.isRetryable()) Result.retry() else Result.failure()
                }
            } catch (e: CancellationException) {
                Log.i(TAG, "FlagFetchWorker was cancelled.")
                // Rethrow so coroutine cancellation propagates; the broader catch below would
                // otherwise turn it into a retry.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "FlagFetchWorker encountered an unexpected error, retrying.", e)
                Result.retry()
            }
        } finally {
            // Runs on every exit from the try, including the inactivity and cancellation paths.
            // fetchSucceeded stays false on those, so they log the error event. The foreground
            // skip returns earlier and logs no end event.
            if (loggingEnabled) {
                LoggingProtocol.logEvent(
                    if (fetchSucceeded) "flag_fetch_worker_end"
                    else "flag_fetch_worker_error"
                )
            }
            else {
                LoggingProtocol.logTimestamp("flag_fetch_worker_end_origin", SystemClock.elapsedRealtime())
            }
        }
    }
}
