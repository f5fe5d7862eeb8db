/*
 * Polls each active behavior's OTA config over HTTP in the background and pre-downloads the patch
 * blob it points to. It then records an "assetId:assetVersion" pending marker and the stored
 * config in the OTA shared preferences. scheduleOtaPolling reads feature flags, can snapshot them
 * into the work input data, and enqueues unique periodic work plus an optional one-time debug run.
 * doWork reads those input keys back, so a run takes its flags either from that snapshot or from
 * FeatureFlags at run time. Each run first calls cleanupStaleState to reconcile markers with blob
 * files, and only then calls pollBehavior, which does all HTTP through openConfigConnection.
 * Scheduler and worker share two values through PreferencesHelper key-values: the last startup
 * time and the scheduled marker.
 */
package com.fenrotor.client.scheduledwork

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import state.AppStateTracker
import com.fenrotor.client.datastructures.NameValuePair
import com.fenrotor.client.flags.NativeLibraryState
import app.flags.FeatureFlags
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import app.device.PreferencesHelper
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background WorkManager worker that periodically polls the OTA config of every
 * active behavior and pre-downloads patch blobs to appData/OTAWorkerBlobs/.
 *
 * Every invocation first re-checks the OTA polling flag. When the flag is off the
 * worker cancels its scheduled periodic work and returns `Result.success()`.
 *
 * Skips the background GET if the global clientState is "foreground" to avoid
 * conflicting with the in-process timer, and cancels the scheduled work once the
 * app has been inactive for longer than the configured number of days.
 */
class OtaPollingWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Gates run in a fixed order: flag, foreground, inactivity, then retry budget, and only then
     * polling. Skips and cancellations return success. Network or unexpected errors return retry.
     * Passing the retry budget returns failure.
     */
    override suspend fun doWork(): Result {
        val scheduledByFlags = isScheduledByFlags()
        // With a flag snapshot the live flag is not consulted. KEY_FLAGS_FROM_SCHEDULE is only
        // written by scheduleOtaPolling after it has seen the flag on, so stopping such work
        // depends on that method's kill switch.
        val flagEnabled = scheduledByFlags || FeatureFlags.getInstance().isOtaPollingEnabled()
        if (!flagEnabled) {
            logEvent("ota_polling_worker_flag_disabled_cancelled")
            cancelScheduledPolling(context)
            return Result.success()
        }

        // The debug run is recognised by the tag scheduleOtaPolling adds to it. It bypasses the
        // foreground skip, so it can poll while the app is open.
        val isDebugBootstrap = tags.contains(ONE_TIME_BOOTSTRAP_TAG)
        val clientState = AppStateTracker.getAppState(context)
        Log.i(TAG, "OtaPollingWorker started: clientState=$clientState isDebugOnce=$isDebugBootstrap")

        if (!isDebugBootstrap && clientState == "foreground") {
            Log.i(TAG, "OtaPollingWorker: app in foreground, skipping (in-process timer active)")
            logEvent("ota_polling_worker_skipped_foreground")
            return Result.success()
        }

        // Activity is measured from KEY_LAST_STARTUP_TIME, which is written on each
        // scheduleOtaPolling call that gets past the flag check.
        if (!isAppRecentlyActive()) {
            Log.i(TAG, "OtaPollingWorker: app inactive beyond threshold, cancelling work")
            logEvent("ota_polling_worker_inactivity_cancelled")
            cancelScheduledPolling(context)
            // Cancel the one-time debug work as well.
            WorkManager.getInstance(context).cancelUniqueWork(ONE_TIME_BOOTSTRAP_TAG)
            return Result.success()
        }

        // runAttemptCount is 0 on the first run and grows with each Result.retry. With the default
        // of 3, attempts 0 to 3 poll and attempt 4 returns failure.
        val maxRetryAttempts = inputData.getInt(KEY_MAX_RETRY_ATTEMPTS, 3)
        if (runAttemptCount > maxRetryAttempts) {
            Log.w(TAG, "OtaPollingWorker: exceeded $maxRetryAttempts consecutive retries (attempt $runAttemptCount), giving up for this period")
            logEvent("ota_polling_worker_retry_exhausted")
            return Result.failure()
        }

        val nativeLibLoaded = NativeLibraryState.isNativeLibLoaded()
        logEvent("ota_polling_worker_start", listOf(
            NameValuePair("native_lib_loaded", nativeLibLoaded.toString()),
            NameValuePair("run_attempt_count", runAttemptCount.toString()),
        ))

        // elapsedRealtime is monotonic, so wall-clock changes do not distort duration_ms. The
        // finally block logs the end event for every path inside the try, including the early
        // return for no behaviors.
        val workStartMs = SystemClock.elapsedRealtime()
        var hadNetworkError = false
        try {
            val prefs = OtaConfigHandler.getOtaPrefs(context)
            val behaviors = with(OtaConfigHandler) { prefs.getActiveBehaviorNames() }
            // Returning here skips cleanupStaleState, so files already in OTAWorkerBlobs stay
            // untouched while no behavior is active.
            if (behaviors.isEmpty()) {
                Log.i(TAG, "OtaPollingWorker: no behaviors registered yet, nothing to poll")
                return Result.success()
            }

            // Clear stale pending markers and orphaned blobs before downloading
            // anything new, then poll each behavior.
            withContext(Dispatchers.IO) {
                // Cleanup runs before polling. A marker cleared for a missing blob no longer
                // matches in pollBehavior's version check, so that blob is fetched again in the
                // same run.
                cleanupStaleState(prefs, behaviors)
                for (behaviorName in behaviors) {
                    val configUrl = with(OtaConfigHandler) { prefs.getConfigUrl(behaviorName) }
                    if (configUrl == null) {
                        Log.w(TAG, "OtaPollingWorker: no config URL for $behaviorName, skipping")
                        continue
                    }
                    // The catch is per behavior, so one failing host does not stop the rest. A
                    // retry re-polls every behavior, but those already marked at the served
                    // version skip the download.
                    try {
                        val downloadedPatch = pollBehavior(behaviorName, configUrl, prefs)
                        if (downloadedPatch != null) {
                            logEvent("ota_polling_worker_patch_downloaded", listOf(
                                NameValuePair("behavior_name", behaviorName),
                                NameValuePair("asset_id", downloadedPatch.assetId.toString()),
                                NameValuePair("asset_version", downloadedPatch.assetVersion.toString()),
                            ))
                        }
                    } catch (e: IOException) {
                        Log.e(TAG, "OtaPollingWorker: IO error for $behaviorName (${e::class.java.simpleName}: ${e.message}), will retry", e)
                        logEvent("ota_polling_worker_error", listOf(
                            NameValuePair("error_type", e::class.java.simpleName),
                            NameValuePair("behavior_name", behaviorName),
                            NameValuePair("failed_host", extractHost(e.message)),
                        ))
                        hadNetworkError = true
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that WorkManager stopping the coroutine is not turned into Result.retry.
            // Kotlin's CancellationException is this same Java type.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "OtaPollingWorker: fatal error", e)
            logEvent("ota_polling_worker_error", listOf(
                NameValuePair("error_type", e::class.java.simpleName),
                NameValuePair("failed_host", extractHost(e.message)),
            ))
            hadNetworkError = true
        } finally {
            val durationMs = SystemClock.elapsedRealtime() - workStartMs
            logEvent("ota_polling_worker_end", listOf(
                NameValuePair("duration_ms", durationMs.toString()),
                NameValuePair("run_attempt_count", runAttemptCount.toString()),
            ))
        }
        // Retries follow the exponential backoff from scheduleOtaPolling: 10s, then about 20s, 40s
        // and so on.
        return if (hadNetworkError) Result.retry() else Result.success()
    }

    /**
     * Produced only after the pending marker and config have been written, so a non-null result
     * always means a blob is on disk and recorded.
     */
    private data class PollResult(val assetId: Long, val assetVersion: Long)

    /**
     * Returns null for every skip, including missing prerequisites, a bad or incompatible config,
     * or an unchanged version. None of these triggers a retry. It throws IOException for HTTP or
     * file failures, which doWork turns into a retry.
     */
    private suspend fun pollBehavior(behaviorName: String, configUrl: String, prefs: android.content.SharedPreferences): PollResult? {
        Log.d(TAG, "OtaPollingWorker: polling $behaviorName from $configUrl")

        /**
         * This key, the base URL and perUserPatchKey are read from prefs written elsewhere. Until
         * all three exist the behavior is skipped quietly.
         */
        val patchStorageKey = with(OtaConfigHandler) { prefs.getPatchStorageKey(behaviorName) }
        if (patchStorageKey == null) {
            Log.w(TAG, "OtaPollingWorker: no patchStorageKey for $behaviorName yet, skipping")
            return null
        }
        // baseUrl is what the blob download path uses to construct the
        // assetdelivery URL.
        val baseUrl = with(OtaConfigHandler) { prefs.getBaseUrl() }
        if (baseUrl == null) {
            Log.w(TAG, "OtaPollingWorker: no base URL for blob download yet, skipping")
            return null
        }

        val perUserPatchKey = with(OtaConfigHandler) { prefs.getPerUserPatchKey(behaviorName) }
        if (perUserPatchKey == null) {
            Log.w(TAG, "OtaPollingWorker: no perUserPatchKey for $behaviorName yet, skipping")
            return null
        }

        // When enabled, rewrite the version query parameter of the config URL
        // to the live engine version.
        val resolvedConfigUrl = if (inputData.getBoolean(KEY_RETARGET_CONFIG_URL, false)) {
            val engineVersion = engineVersionProvider()
            val retargeted = retargetConfigUrl(configUrl, engineVersion)
            if (retargeted != configUrl) {
                Log.i(TAG, "OtaPollingWorker: re-targeted $behaviorName config URL to $retargeted")
            }
            retargeted
        } else {
            configUrl
        }

        /**
         * Throws IOException on any non-200 response and JSONException when the body is not a JSON
         * array.
         */
        val configArray = fetchConfigArray(resolvedConfigUrl)
        if (configArray.length() == 0) {
            Log.w(TAG, "OtaPollingWorker: empty config array for $behaviorName")
            return null
        }

        /**
         * Only the first element is used. A first element that is not a JSON object ends the poll
         * with null.
         */
        val config = configArray.optJSONObject(0) ?: return null
        val assetId = config.optLong("assetId", 0)
        val assetVersion = config.optLong("assetVersion", 0)
        /**
         * optLong falls back to 0 for missing or unparsable fields, so zero in either field
         * rejects the config.
         */
        if (assetId == 0L || assetVersion == 0L) {
            Log.w(TAG, "OtaPollingWorker: invalid patch config for $behaviorName (assetId=$assetId, assetVersion=$assetVersion)")
            return null
        }

        // When the check is on, skip configs whose maxAppVersion is below the
        // current app version.
        val appVersion = PreferencesHelper.getAppVersion()
        val scheduledByFlags = isScheduledByFlags()
        /**
         * The snapshot value is used when present, otherwise the live flag. This matches how
         * isDebugMode is chosen below.
         */
        val maxAppVersionCheck = if (scheduledByFlags) {
            inputData.getBoolean(KEY_MAX_APP_VERSION_CHECK, false)
        } else {
            FeatureFlags.getInstance().isMaxAppVersionCheckEnabled()
        }
        if (maxAppVersionCheck && isIncompatibleConfig(config, appVersion!!)) {
            val maxAppVersion = config.optString("maxAppVersion")
            Log.i(TAG, "OtaPollingWorker: $behaviorName maxAppVersion $maxAppVersion is below app version $appVersion, skipping download")
            logEvent("ota_polling_worker_incompatible_config_skipped", listOf(
                NameValuePair("behavior_name", behaviorName),
                NameValuePair("asset_id", assetId.toString()),
                NameValuePair("asset_version", assetVersion.toString()),
                NameValuePair("max_app_version", maxAppVersion),
                NameValuePair("app_version", appVersion),
            ))
            return null
        }

        // Skip the download when the pending worker blob, or failing that the
        // cached asset in appStorage, is already at this version.
        val cachedVersion = OtaConfigHandler.getPendingWorkerBlobVersion(prefs, behaviorName)
            ?: OtaConfigHandler.getCachedAssetVersionFromAppStorage(
                context, patchStorageKey, perUserPatchKey)
        if (cachedVersion == assetVersion) {
            Log.i(TAG, "OtaPollingWorker: $behaviorName already at version $assetVersion, skipping download")
            logEvent("ota_polling_worker_no_update", listOf(
                NameValuePair("behavior_name", behaviorName),
                NameValuePair("asset_version", assetVersion.toString()),
            ))
            return null
        }

        /**
         * The file name carries both id and version, so a new version lands in a new file. The old
         * file loses its marker at the write below and is pruned by the next run's
         * cleanupStaleState.
         */
        val blobDir = File(context.filesDir, "appData/OTAWorkerBlobs")
        blobDir.mkdirs()
        val blobFile = File(blobDir, "WorkerBlob_${assetId}_$assetVersion")

        // DEV diagnostics: taken from the input data when the flags came with
        // the schedule, otherwise from the live flag.
        val isDebugMode = if (scheduledByFlags) {
            inputData.getBoolean(KEY_DEBUG_MODE, false)
        } else {
            runCatching { FeatureFlags.getInstance().isOtaPollingDebugEnabled() }.getOrDefault(false)
        }
        if (isDebugMode) Log.w(TAG, "DEV: blobFile path=${blobFile.absolutePath} perUserPatchKey=$perUserPatchKey")

        // Idempotency: if a previous run already downloaded this blob, skip the
        // download and only re-write the pending marker.
        if (blobFile.exists()) {
            Log.i(TAG, "OtaPollingWorker: blob for $behaviorName already on disk, updating pending marker")
        } else {
            Log.i(TAG, "OtaPollingWorker: downloading patch for $behaviorName assetId=$assetId assetVersion=$assetVersion")

            val base = Uri.parse(baseUrl)
            val host = base.host?.let { h ->
                h.replaceFirst("", "assetdelivery.")
            } ?: base.host
            val newAuthority = if (base.port != -1) "$host:${base.port}" else host
            val blobUrl = Uri.Builder()
                .scheme(base.scheme)
                .encodedAuthority(newAuthority)
                .path("/v1/asset/")
                .appendQueryParameter("", assetId.toString())
                .appendQueryParameter("version", assetVersion.toString())
                .build()
                .toString()

            // The rethrown IOException reaches doWork's per-behavior catch and marks the run for
            // retry. No marker is written.
            try {
                downloadBlob(blobUrl, blobFile)
            } catch (e: IOException) {
                Log.e(TAG, "OtaPollingWorker: download failed for $behaviorName assetId=$assetId assetVersion=$assetVersion (${e::class.java.simpleName}: ${e.message})")
                throw e
            }
        }

        // Record the blob as pending and store its config.
        val edit = prefs.edit()
        edit.putString("$KEY_WORKER_PENDING_PREFIX$behaviorName", "$assetId:$assetVersion")
        edit.putString("$KEY_OTA_CONFIG_PREFIX$behaviorName", OtaConfigHandler.buildStorageConfig(config).toString())
        edit.apply()
        if (isDebugMode) Log.w(TAG, "DEV: pending marker written for $behaviorName=$assetId:$assetVersion")
        Log.i(TAG, "OtaPollingWorker: blob downloaded for $behaviorName${blobFile.absolutePath}")
        return PollResult(assetId, assetVersion)
    }

    /**
     * Best-effort reconciliation of pending markers with on-disk state.
     *   1. Registered behaviors whose pending marker points at a deleted blob
     *      get their marker cleared.
     *   2. Blobs on disk no longer referenced by any marker are deleted.
     */
    private fun cleanupStaleState(
        prefs: android.content.SharedPreferences,
        behaviorNames: Set<String>,
    ) {
        // Only markers of the currently active behaviors are checked. Markers of other behaviors
        // are left as they are.
        for (behaviorName in behaviorNames) {
            val marker = prefs.getString("$KEY_WORKER_PENDING_PREFIX$behaviorName", null) ?: continue
            // A marker without a colon is neither cleared here nor counted as a reference in the
            // pruning pass.
            val parts = marker.split(":").takeIf { it.size >= 2 } ?: continue
            // Parts after the second are ignored, so "5:7:x" names WorkerBlob_5_7. This matches
            // the limit-3 split used for pruning.
            val (assetId, assetVersionStr) = parts
            val blobName = "WorkerBlob_${assetId}_$assetVersionStr"
            val blobFile = File(context.filesDir, "appData/OTAWorkerBlobs/$blobName")
            if (!blobFile.exists()) {
                Log.i(TAG, "OtaPollingWorker: clearing marker for missing blob $behaviorName=$marker")
                logEvent("ota_polling_worker_orphan_marker_cleared", listOf(
                    NameValuePair("behavior_name", behaviorName),
                ))
                OtaConfigHandler.clearPendingWorkerBlob(prefs, behaviorName)
            }
        }

        val blobDir = File(context.filesDir, "appData/OTAWorkerBlobs")
        if (!blobDir.exists()) return
        // Built after the clearing pass, so cleared markers protect nothing. A blob referenced
        // only by an inactive behavior's marker is pruned.
        val referencedBlobs = behaviorNames.asSequence()
            .mapNotNull { name -> prefs.getString("$KEY_WORKER_PENDING_PREFIX$name", null) }
            .map { marker -> marker.split(":", limit = 3).take(2) }
            .filter { parts -> parts.size == 2 }
            .map { (assetId, assetVersion) -> "WorkerBlob_${assetId}_$assetVersion" }
            .toSet()
        // Leftover ".tmp." files from interrupted downloads never match a referenced name and are
        // removed too. listFiles returns null on an I/O error, in which case nothing is pruned.
        // Failed deletes are ignored.
        blobDir.listFiles()?.forEach { file ->
            if (file.name !in referencedBlobs) {
                Log.i(TAG, "OtaPollingWorker: pruning orphaned blob ${file.name}")
                logEvent("ota_polling_worker_orphan_blob_pruned", listOf(
                    NameValuePair("blob_name", file.name),
                ))
                file.delete()
            }
        }
    }

    private fun extractHost(message: String?): String {
        if (message == null) return "unknown"
        return runCatching {
            URL(message.substringAfterLast(" ")).host
        }.getOrDefault("unknown")
    }

    /**
     * Every event from this worker is sent with the source "background_ota_worker".
     */
    private fun logEvent(eventName: String, extraParams: List<NameValuePair> = emptyList()) {
        OtaConfigHandler.logEvent(eventName, "background_ota_worker", extraParams)
    }

    private fun isScheduledByFlags(): Boolean =
        inputData.getBoolean(KEY_FLAGS_FROM_SCHEDULE, false)

    /**
     * A missing startup time reads as 0, so the delta is the whole epoch and the app counts as
     * inactive. Example with 3 days: a startup 2 days ago returns true, 4 days ago returns false.
     * Wall-clock changes shift the result.
     */
    private fun isAppRecentlyActive(): Boolean {
        val prefs = PreferencesHelper.getKeyValues(context)
        val lastStartupTime = prefs.getLong(KEY_LAST_STARTUP_TIME, 0)
        val now = System.currentTimeMillis().milliseconds
        val delta = now - lastStartupTime.milliseconds
        val inactivityThreshold = inputData.getInt(KEY_INACTIVITY_DAYS, 3).days
        return delta <= inactivityThreshold
    }

    /**
     * The same connection helper serves config and blob requests, so both use the same timeouts
     * and the same network binding.
     */
    private suspend fun fetchConfigArray(url: String): JSONArray {
        val conn = openConfigConnection(url)
        val responseCode = conn.responseCode
        if (responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            throw IOException("HTTP $responseCode fetching $url")
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        return JSONArray(body)
    }

    /**
     * dest only ever appears through the rename after a complete copy, so a crash leaves at most a
     * temp file. The temp name includes this work's id.
     */
    private suspend fun downloadBlob(url: String, dest: File) {
        // Download to "<dest>.tmp.<work id>", then rename to `dest`. The
        // temporary file is deleted on any failure.
        val tmpDest = File(dest.parent, "${dest.name}.tmp.$id")
        try {
            val conn = openConfigConnection(url)
            val responseCode = conn.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                throw IOException("HTTP $responseCode downloading blob $url")
            }
            // The length is -1 when the server does not send one. It is only logged and never
            // compared with the bytes copied.
            val contentLength = conn.contentLengthLong
            Log.i(TAG, "OtaPollingWorker: blob HTTP $responseCode contentLength=$contentLength dest=${dest.name}")
            conn.inputStream.use { input ->
                FileOutputStream(tmpDest).use { output -> input.copyTo(output) }
            }
            Log.i(TAG, "OtaPollingWorker: blob copy complete size=${tmpDest.length()} dest=${dest.name}")

            // A failed rename becomes an IOException, so the run retries and the temp file is
            // deleted by the catch below.
            if (!tmpDest.renameTo(dest)) {
                throw IOException("Failed to rename $tmpDest$dest")
            }
        } catch (e: Exception) {
            tmpDest.delete()
            throw e
        }
    }

    /**
     * Binding is off unless the snapshot set KEY_BIND_NETWORK. On API 28+ the Network WorkManager
     * assigned to this run is preferred, falling back to the active network. A null network uses
     * the default route through URL.openConnection.
     */
    private fun openConfigConnection(url: String): HttpURLConnection {
        val network = when {
            !inputData.getBoolean(KEY_BIND_NETWORK, false) -> null
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> this.network ?: networkProvider(context)
            else -> networkProvider(context)
        }
        val uri = URL(url)
        val conn = (network?.let { connectionOpener(it, uri) } ?: uri.openConnection()) as HttpURLConnection
        // The Duration constants are converted to the millisecond ints that HttpURLConnection
        // expects: 10000 for connect and 30000 for read.
        conn.connectTimeout = connectTimeout.inWholeMilliseconds.toInt()
        conn.readTimeout = readTimeout.inWholeMilliseconds.toInt()
        conn.requestMethod = "GET"

        // Connecting here means connection failures surface from this method, before responseCode
        // is read.
        conn.connect()
        return conn
    }

    companion object {
        private const val TAG = "OtaPollingWorker"
        /** Tag and unique work name of the one-time debug job. */
        private const val ONE_TIME_BOOTSTRAP_TAG = "background_ota_polling_debug_once"
        private val connectTimeout = 10.seconds
        private val readTimeout = 30.seconds

        /**
         * These three providers are internal vars, so code in the same module can replace how
         * networks, connections and the engine version are obtained.
         */
        internal var connectionOpener: (Network, URL) -> URLConnection = { network, url ->
            network.openConnection(url)
        }
        internal var networkProvider: (Context) -> Network? = { ctx ->
            val cm = ContextCompat.getSystemService(ctx, ConnectivityManager::class.java)
            cm?.activeNetwork
        }
        internal var engineVersionProvider: () -> String? = { OtaConfigHandler.getEngineVersion() }

        /**
         * Returns true when the config's maxAppVersion is below the current app
         * version. Development configs never count as incompatible, and
         * non-numeric or negative versions are treated as compatible.
         */
        internal fun isIncompatibleConfig(rawConfig: JSONObject, appVersion: String): Boolean {
            // Development configs short-circuit before any version parsing. After that, true is
            // returned only when both values parse to non-negative longs and maxAppVersion is the
            // smaller.
            if (rawConfig.optBoolean("isDevelopmentConfig", false)) return false
            val myAppVersion = appVersion.split(*charArrayOf()).getOrNull(1)?.toLongOrNull()
                ?.takeIf { it >= 0 } ?: return false
            // An absent maxAppVersion falls back to "0" and parses as 0, not as non-numeric.
            val maxAppVersion = rawConfig.optString("maxAppVersion", "0")
                .toLongOrNull()?.takeIf { it >= 0 } ?: return false
            return maxAppVersion < myAppVersion
        }

        /**
         * Rewrites the `version` query param of a config URL to the given
         * engine version. The URL is returned unchanged when either version is
         * missing or they already match.
         */
        internal fun retargetConfigUrl(configUrl: String, engineVersion: String?): String {
            val uri = Uri.parse(configUrl)
            val existingVersion = uri.getQueryParameter("version")
            // The query is rebuilt only when both versions exist and differ. Otherwise the exact
            // input string is returned, which lets pollBehavior log only real changes.
            if (engineVersion == null || existingVersion == null || existingVersion == engineVersion) {
                return configUrl
            }
            val rebuiltQuery = (uri.encodedQuery ?: "").split(*charArrayOf()).joinToString("&") { param ->
                val decodedKey = Uri.decode(param.substringBefore('='))
                // Parameters other than version are kept in their original encoded form. Only the
                // version value is re-encoded.
                if (decodedKey == "version") "version=${Uri.encode(engineVersion)}" else param
            }
            return uri.buildUpon().encodedQuery(rebuiltQuery).build().toString()
        }

        /**
         * Schedules the periodic polling work (and, with DEV diagnostics on, a
         * one-time debug run) when the OTA polling flag is on. When the flag is
         * off and the app is in the foreground, cancels any scheduled work.
         */
        @JvmStatic
        fun scheduleOtaPolling(context: Context) {
            // Flags are read on every call, so calling this again applies changed interval,
            // network or snapshot values to the existing work.
            val devDiag = FeatureFlags.getInstance().isOtaPollingDebugEnabled()
            val pollingEnabled = FeatureFlags.getInstance().isOtaPollingEnabled()
            if (devDiag) Log.i(TAG, "DEV scheduleOtaPolling: enabled=$pollingEnabled")

            if (!pollingEnabled) {
                // Kill switch: the flag is off, so cancel previously scheduled work.
                if (AppStateTracker.getAppState(context) == "foreground") {
                    // Read before cancelScheduledPolling resets it, so the event is only logged
                    // when work had actually been scheduled.
                    val wasScheduled = PreferencesHelper.getKeyValues(context).getBoolean(KEY_POLL_SCHEDULED, false)
                    cancelScheduledPolling(context)
                    WorkManager.getInstance(context).cancelUniqueWork(ONE_TIME_BOOTSTRAP_TAG)
                    if (wasScheduled) {
                        OtaConfigHandler.logEvent(
                            "ota_polling_worker_flag_disabled_foreground_cancelled",
                            "background_ota_worker",
                        )
                    }
                }
                return
            }

            val flagsFromSchedule = FeatureFlags.getInstance().isOtaPollingFlagsFromScheduleEnabled()

            // Without the snapshot the input is empty, and doWork and pollBehavior fall back to
            // live FeatureFlags or to false defaults.
            val baseInputData = if (flagsFromSchedule) {
                workDataOf(
                    KEY_FLAGS_FROM_SCHEDULE to true,
                    KEY_DEBUG_MODE to devDiag,
                    KEY_MAX_APP_VERSION_CHECK to FeatureFlags.getInstance().isMaxAppVersionCheckEnabled(),
                    KEY_RETARGET_CONFIG_URL to FeatureFlags.getInstance().isRetargetConfigUrlEnabled(),
                    KEY_BIND_NETWORK to FeatureFlags.getInstance().isBindNetworkEnabled(),
                )
            } else {
                Data.Builder().build()
            }

            if (devDiag) {
                // KEEP leaves an already pending debug run alone, so repeated calls do not restart
                // its 30-second delay.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    ONE_TIME_BOOTSTRAP_TAG,
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(OtaPollingWorker::class.java)
                        .addTag(ONE_TIME_BOOTSTRAP_TAG)
                        .setInputData(baseInputData)
                        .setInitialDelay(30L, TimeUnit.SECONDS)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build(),
                        )
                        .build(),
                )
                Log.i(TAG, "DEV scheduleOtaPolling: enqueued one-time debug work (30s delay, KEEP \u2014 kill app within 30s to test dead-process wakeup)")
            } else {
                // Cancel any leftover one-time debug work.
                WorkManager.getInstance(context).cancelUniqueWork(ONE_TIME_BOOTSTRAP_TAG)
            }

            // These values go straight to WorkManager, which raises a period below its 15-minute
            // minimum and clamps the flex window.
            val unmeteredOnly = FeatureFlags.getInstance().isOtaPollingUnmeteredOnly()
            val intervalMinutes = FeatureFlags.getInstance().getOtaPollingIntervalMinutes()
            val flexMinutes = FeatureFlags.getInstance().getOtaPollingFlexMinutes()
            val maxRetryAttempts = FeatureFlags.getInstance().getOtaPollingMaxRetryAttempts()
            val inactivityDays = FeatureFlags.getInstance().getOtaPollingInactivityDays()

            val networkType = if (unmeteredOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build()

            // Period and flex are both in minutes. The flex sets the window at the end of each
            // period in which a run may start.
            val workRequest = PeriodicWorkRequest.Builder(
                OtaPollingWorker::class.java,
                intervalMinutes,
                TimeUnit.MINUTES,
                flexMinutes,
                TimeUnit.MINUTES
            )
                .addTag("background_ota_polling")
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                .setInputData(Data.Builder()
                    .putAll(baseInputData)
                    .putInt(KEY_MAX_RETRY_ATTEMPTS, maxRetryAttempts)
                    .putInt(KEY_INACTIVITY_DAYS, inactivityDays)
                    .build())
                .build()

            // Recording the startup time here resets the inactivity window that
            // isAppRecentlyActive checks.
            val prefs = PreferencesHelper.getKeyValues(context)
            prefs.edit {
                putLong(KEY_LAST_STARTUP_TIME, System.currentTimeMillis())
                putBoolean(KEY_POLL_SCHEDULED, true)
            }

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("background_ota_polling", ExistingPeriodicWorkPolicy.UPDATE, workRequest)
            if (devDiag) Log.i(TAG, "DEV scheduleOtaPolling: enqueued periodic work tag=background_ota_polling intervalMin=$intervalMinutes flexMin=$flexMinutes")
        }

        fun cancelScheduledPolling(context: Context) {
            // Only periodic work carries this tag. The one-time debug run is cancelled separately
            // through its unique name wherever that is needed.
            WorkManager.getInstance(context).cancelAllWorkByTag("background_ota_polling")
            // Clear the scheduled marker.
            PreferencesHelper.getKeyValues(context).edit {
                putBoolean(KEY_POLL_SCHEDULED, false)
            }
        }

        /**
         * KEY_INACTIVITY_DAYS through KEY_MAX_RETRY_ATTEMPTS are work input keys shared by
         * scheduleOtaPolling and the worker.
         */
        private const val KEY_INACTIVITY_DAYS = "inactivity_days"
        private const val KEY_FLAGS_FROM_SCHEDULE = "flags_from_schedule"
        private const val KEY_DEBUG_MODE = "debug_mode"
        private const val KEY_MAX_APP_VERSION_CHECK = "max_app_version_check"
        private const val KEY_RETARGET_CONFIG_URL = "retarget_config_url"
        private const val KEY_BIND_NETWORK = "bind_network"
        private const val KEY_MAX_RETRY_ATTEMPTS = "max_retry_attempts"
        /**
         * These two prefixes are followed by the behavior name and stored in the OTA prefs.
         */
        private const val KEY_WORKER_PENDING_PREFIX = "ota_worker_pending_"
        private const val KEY_OTA_CONFIG_PREFIX = "ota_config_json_"
        /**
         * These two live in PreferencesHelper key-values.
         */
        private const val KEY_LAST_STARTUP_TIME = "last_startup_time"
        private const val KEY_POLL_SCHEDULED = "ota_polling_scheduled"

    }
}
