package com.fenrotor.client.scheduledwork

import analytics.ConsentEventLogger
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.core.content.edit
import com.fenrotor.client.MainApplication
import app.flags.FeatureFlags
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists OTA config state and promotes pending OTA WorkerBlobs.
 *
 * Storage (ota_state SharedPreferences):
 *   - ota_active_behavior_names      (Set<String>) — behaviors with OTA configs stored
 *   - ota_config_url_{name}          (String)      — config URL for the behavior
 *   - ota_patch_storage_key_{name}   (String)      — key in AppStorage.json for this behavior
 *   - ota_per_user_patch_key_{name}  (String)      — per-user patch key within that entry
 *   - ota_config_json_{name}         (String)      — stored patch config JSON
 *   - ota_worker_pending_{name}      (String)      — "assetId:assetVersion" of a pending WorkerBlob
 *   - ota_base_url                   (String)      — base URL
 *
 * The on-disk appStorage.json is written via [writeConfigToAppStorage].
 */
@Keep
object OtaConfigHandler {

    private const val TAG = "OtaConfigHandler"
    private const val OTA_PREFS_FILE = "ota_state"
    private const val APP_STORAGE_RELATIVE_PATH = "appData/LocalStorage/appStorage.json"

    // SharedPreferences keys in the ota_state file.
    const val KEY_ACTIVE_BEHAVIORS      = "ota_active_behavior_names"
    const val KEY_CONFIG_URL_PREFIX     = "ota_config_url_"
    const val KEY_PATCH_STORAGE_KEY_PREFIX = "ota_patch_storage_key_"
    const val KEY_PER_USER_PATCH_KEY_PREFIX = "ota_per_user_patch_key_"
    const val KEY_CONFIG_JSON_PREFIX    = "ota_config_json_"
    const val KEY_WORKER_PENDING_PREFIX = "ota_worker_pending_"
    const val KEY_BASE_URL              = "ota_base_url"

    private const val LEGACY_PATCH_CONFIG_KEY = "DataModelPatchConfig"

    // Default fields filled in when a patch config is written to AppStorage.json.
    private val PATCH_CONFIG_DEFAULTS = JSONObject().apply {
        put("MaxAppVersion", "0")
        put("TryoutName", "")
        put("IsForcedUpdate", false)
        put("IsDevelopmentConfig", false)
        put("AppStorageResetId", "0")
        put("AssetsManifest", JSONObject())
        put("VersionV2", "0")
    }

    // Normalizes a config JSON blob before writing to AppStorage.json.
    // Fills in the default fields that aren't present in the patch config.
    private fun normalizePatchConfigForStorage(patchJson: JSONObject): JSONObject {
        // The defaults are copied through a string round trip so that the shared
        // PATCH_CONFIG_DEFAULTS object, including its nested AssetsManifest, is never mutated.
        // Keys from the patch then overwrite the defaults they share.
        val result = JSONObject(PATCH_CONFIG_DEFAULTS.toString())
        val keys = patchJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result.put(key, patchJson.get(key))
        }
        return result
    }

    // -------------------------------------------------------------------------
    // Pending WorkerBlobs.
    //
    //   Directory: files/appData/OTAWorkerBlobs/
    //   File naming: WorkerBlob_{assetId}_{assetVersion}
    //
    //   The ota_worker_pending_{behaviorName} preference holds "assetId:assetVersion"
    //   of the blob that checkAndPromoteWorkerBlob() promotes.
    // -------------------------------------------------------------------------

    /** Behaviors whose WorkerBlob promotion succeeded. */
    @VisibleForTesting
    internal val promotedBehaviors: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun SharedPreferences.getActiveBehaviorNames(): Set<String> =
        getStringSet(KEY_ACTIVE_BEHAVIORS, emptySet()) ?: emptySet()

    fun SharedPreferences.getConfigUrl(behaviorName: String): String? =
        getString("$KEY_CONFIG_URL_PREFIX$behaviorName", null)?.takeIf { it.isNotEmpty() }

    /**
     * Stored JSON that won't parse is treated the same as absent.
     */
    fun SharedPreferences.getStoredConfigJson(behaviorName: String): JSONObject? =
        getString("$KEY_CONFIG_JSON_PREFIX$behaviorName", null)?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun SharedPreferences.getPatchStorageKey(behaviorName: String): String? =
        getString("$KEY_PATCH_STORAGE_KEY_PREFIX$behaviorName", null)?.takeIf { it.isNotEmpty() }

    fun SharedPreferences.getPerUserPatchKey(behaviorName: String): String? =
        getString("$KEY_PER_USER_PATCH_KEY_PREFIX$behaviorName", null)?.takeIf { it.isNotEmpty() }

    fun SharedPreferences.getBaseUrl(): String? =
        getString(KEY_BASE_URL, null)?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    @JvmStatic
    private external fun nativeGetEngineVersion(): String?

    @JvmStatic
    private external fun nativeVerifyAndPromoteBlob(
        blobPath: String,
        assetId: Long,
        assetVersion: Long,
        behaviorName: String,
    ): Boolean

    @JvmStatic
    private external fun nativeCommitOtaConfig(
        patchStorageKey: String,
        perUserKeyJson: String,
    ): Boolean

    @JvmStatic
    fun getOtaPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(OTA_PREFS_FILE, android.content.Context.MODE_PRIVATE)

    // behaviorName -> (assetId, assetVersion) of the promotion that was started.
    @VisibleForTesting
    internal val promotionCandidates = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Long>>()
    @VisibleForTesting
    internal val promotionsInFlight: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Logs an OTA event with the elapsed realtime prepended to [extraParams]; failures are ignored. */
    internal fun logEvent(eventName: String, ctx: String, extraParams: List<com.fenrotor.client.datastructures.NameValuePair> = emptyList()) {
        // Logging failures are swallowed and never reach the caller.
        try {
            val params = listOf(com.fenrotor.client.datastructures.NameValuePair("elapsed_realtime_ms", android.os.SystemClock.elapsedRealtime().toString())) + extraParams
            ConsentEventLogger.logEvent(eventName, ctx, params, false)
        } catch (_: Throwable) { }
    }

    /**
     * Called from native code when a patch for [behaviorName] is loaded.
     *
     * Consumes the promotion candidate registered for [behaviorName]. If the loaded asset ID
     * differs from the candidate's, or the loaded version is lower, ota_promote_lost_race is logged.
     */
    @JvmStatic
    fun onPatchLoadedFromNative(behaviorName: String, assetId: Long, assetVersion: Long) {
        // remove() consumes the candidate, so each started promotion is compared at most once.
        // Loads with no registered candidate are ignored.
        val candidate = promotionCandidates.remove(behaviorName) ?: return
        // A race is counted as lost only if the loaded asset differs or its version is lower. The
        // same asset at an equal or higher version logs nothing.
        if (candidate.first != assetId || assetVersion < candidate.second) {
            logEvent(
                "ota_promote_lost_race", "background_ota_worker",
                listOf(
                    com.fenrotor.client.datastructures.NameValuePair("behavior_name", behaviorName),
                    com.fenrotor.client.datastructures.NameValuePair("asset_id", candidate.first.toString()),
                    com.fenrotor.client.datastructures.NameValuePair("asset_version", candidate.second.toString()),
                    com.fenrotor.client.datastructures.NameValuePair("loaded_asset_id", assetId.toString()),
                    com.fenrotor.client.datastructures.NameValuePair("loaded_asset_version", assetVersion.toString()),
                    com.fenrotor.client.datastructures.NameValuePair("promotion_in_flight", (behaviorName in promotionsInFlight).toString())
                )
            )
            return
        }
    }

    internal fun trackPromotionFinished(behaviorName: String, promoted: Boolean) {
        // On success the candidate is kept for the later native load check. On failure it is
        // dropped so that no comparison is made.
        if (promoted) promotedBehaviors.add(behaviorName) else promotionCandidates.remove(behaviorName)
        promotionsInFlight.remove(behaviorName)
    }

    internal fun trackPromotionStarted(behaviorName: String, assetId: Long, assetVersion: Long): Boolean {
        // Guard against concurrent promotions for the same behavior.
        if (!promotionsInFlight.add(behaviorName)) return false
        promotionCandidates[behaviorName] = assetId to assetVersion
        return true
    }

    /**
     * Persists OTA config state for [behaviorName].
     *
     * Writes ota_active_behavior_names, ota_config_url_*, ota_patch_storage_key_*,
     * ota_per_user_patch_key_* and, if [baseUrl] is not empty, ota_base_url
     * to the ota_state SharedPreferences file.
     */
    @JvmStatic
    fun saveOtaConfigState(behaviorName: String, url: String, patchStorageKey: String, perUserPatchKey: String, baseUrl: String) {
        // If the flag lookup fails, dev logging is treated as off.
        val isDev = runCatching { FeatureFlags.getInstance().isDevLoggingEnabled() }.getOrDefault(false)
        if (isDev) Log.w(TAG, "DEV: saveOtaConfigState KOTLIN ENTRY behaviorName=$behaviorName url=$url patchStorageKey=$patchStorageKey perUserPatchKey=$perUserPatchKey baseUrl=$baseUrl")
        // Without an application context nothing is persisted.
        val context = MainApplication.getAppContext() ?: run {
            Log.w(TAG, "saveOtaConfigState: could not obtain application context")
            return
        }
        val prefs = getOtaPrefs(context)
        // The KTX edit block applies asynchronously by default.
        prefs.edit {
            val names = prefs.getActiveBehaviorNames()
            // The set is only rewritten for a new name. `names + behaviorName` builds a new set
            // instead of modifying the instance that getStringSet returned.
            if (behaviorName !in names) putStringSet(KEY_ACTIVE_BEHAVIORS, names + behaviorName)
            putString("$KEY_CONFIG_URL_PREFIX$behaviorName", url)
            putString("$KEY_PATCH_STORAGE_KEY_PREFIX$behaviorName", patchStorageKey)
            putString("$KEY_PER_USER_PATCH_KEY_PREFIX$behaviorName", perUserPatchKey)
            // An empty baseUrl keeps whatever base URL was saved before.
            if (baseUrl.isNotEmpty()) putString(KEY_BASE_URL, baseUrl)
        }
        if (isDev) Log.w(TAG, "DEV: saveOtaConfigState KOTLIN DONE prefsPath=${context.filesDir.parent}/shared_prefs/ota_state.xml")
    }

    /** Returns the engine version string from native code, or null if unavailable or empty. */
    fun getEngineVersion(): String? {
        // runCatching also catches errors such as UnsatisfiedLinkError, so a missing native method
        // yields null.
        return runCatching { nativeGetEngineVersion() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Constructs the storage config JSON from a server config.
     *
     * Server field names are translated to the stored key names. LocalAssetURI is
     * taken from localAssetUri or LocalAssetURI and only set when not empty.
     */
    fun buildStorageConfig(serverConfig: JSONObject): JSONObject {
        return JSONObject().apply {
            // Missing fields become "". An empty AssetVersion later parses to -1, which disables
            // the version guard.
            put("AssetId",            serverConfig.optString("assetId", ""))
            put("AssetVersion",       serverConfig.optString("assetVersion", ""))
            put("MaxAppVersion",      serverConfig.optString("maxAppVersion", "0"))
            put("TryoutName",         serverConfig.optString("tryoutName", ""))
            // The camelCase field wins, and the PascalCase one is only a fallback.
            val localUri = serverConfig.optString("localAssetUri", "").ifEmpty {
                serverConfig.optString("LocalAssetURI", "")
            }
            if (localUri.isNotEmpty()) put("LocalAssetURI", localUri)
            put("IsForcedUpdate",     serverConfig.optBoolean("isForcedUpdate", false))
            put("IsDevelopmentConfig",serverConfig.optBoolean("isDevelopmentConfig", false))
            put("AppStorageResetId",  serverConfig.optString("appStorageResetId", "0"))
            // AssetsManifest is always reset to an empty object, whatever the server sent.
            put("AssetsManifest",     JSONObject())
            put("VersionV2",          serverConfig.optString("versionV2", "0"))
            put("DownloadSource",     "worker")
        }
    }

    /**
     * Writes [patchConfigJson] to AppStorage.json under [patchStorageKey] / [perUserPatchKey].
     *
     * The config is normalized via PATCH_CONFIG_DEFAULTS, wrapped in a single-element array,
     * merged into AppStorage.json and written through a temp file that is renamed over it.
     * Nothing is written if AppStorage.json doesn't exist or if the stored AssetVersion is
     * newer than the candidate's.
     *
     * Returns a [Result] whose failure carries the original [Throwable] (e.g. [java.io.IOException]).
     */
    @Synchronized
    fun writeConfigToAppStorage(
        context: Context,
        patchStorageKey: String,
        perUserPatchKey: String,
        patchConfigJson: JSONObject,
        workerId: String = "",
    ): Result<Unit> {
        val file = File(context.filesDir, APP_STORAGE_RELATIVE_PATH)
        val isDev = runCatching { FeatureFlags.getInstance().isDevLoggingEnabled() }.getOrDefault(false)
        if (isDev) Log.w(TAG, "DEV: writeConfigToAppStorage path=${file.absolutePath} exists=${file.exists()} patchStorageKey=$patchStorageKey perUserPatchKey=$perUserPatchKey AssetVersion=${patchConfigJson.optString("AssetVersion")}")
        if (!file.exists()) {
            Log.w(TAG, "writeConfigToAppStorage: AppStorage.json not found — config not written")
            // A missing file still returns success, so callers can't tell a skipped write from a
            // completed one. The same applies to the version-guard skip.
            return Result.success(Unit)
        }

        // Unreadable or invalid JSON returns a failure and leaves the file untouched.
        val json = try { JSONObject(file.readText()) } catch (e: Exception) {
            return Result.failure(e)
        }

        // The value under patchStorageKey is a JSON object stored as a string, not a nested
        // object. If it is missing or won't parse, writing starts from an empty map, and other
        // per-user entries under that key are lost.
        val patchMap = try { JSONObject(json.optString(patchStorageKey, "{}")) } catch (_: Exception) { JSONObject() }

        // Version guard: skip the write if the stored AssetVersion is greater than the candidate's.
        val candidateVersion = patchConfigJson.optString("AssetVersion", "-1").toLongOrNull() ?: -1L
        val storedElement0 = patchMap.optJSONArray(perUserPatchKey)?.optJSONObject(0)
        val storedVersion = storedElement0?.optString("AssetVersion", "-1")?.toLongOrNull() ?: -1L
        // The write is skipped only when both versions parse to non-negative numbers and the
        // stored one is strictly greater. For example, stored "12" with candidate "10" skips the
        // write. Equal versions are rewritten. A missing or non-numeric version on either side
        // becomes -1, and the write goes ahead.
        if (candidateVersion >= 0 && storedVersion >= 0 && storedVersion > candidateVersion) {
            Log.i(TAG, "writeConfigToAppStorage: skipping — stored v$storedVersion > candidate v$candidateVersion key=$patchStorageKey")
            return Result.success(Unit)
        }

        val wrappedArray = JSONArray().also { it.put(normalizePatchConfigForStorage(patchConfigJson)) }
        patchMap.put(perUserPatchKey, wrappedArray)
        // This is written back as a string so that the parse above and
        // getCachedAssetVersionFromAppStorage can read it the same way.
        json.put(patchStorageKey, patchMap.toString())
        // The legacy key is blanked on every successful merge.
        json.put(LEGACY_PATCH_CONFIG_KEY, "")

        // Callers that pass distinct workerIds each get their own temp file. @Synchronized only
        // serializes calls on this object within one process.
        val tmpSuffix = if (workerId.isNotEmpty()) ".tmp.$workerId" else ".tmp"
        val tmp = File(file.parent, file.name + tmpSuffix)
        return try {
            tmp.writeText(json.toString())
            // renameTo reports failure by returning false rather than throwing, so the temp file
            // is removed here by hand.
            if (!tmp.renameTo(file)) {
                tmp.delete()
                return Result.failure(IOException("rename to ${file.name} failed"))
            }
            Log.i(TAG, "writeConfigToAppStorage: wrote directly to AppStorage.json patchStorageKey=$patchStorageKey")
            Result.success(Unit)
        } catch (e: Exception) {
            tmp.delete()
            Result.failure(e)
        }
    }

    /**
     * Promotes a pending WorkerBlob for [behaviorName].
     *
     * Reads ota_worker_pending_{behaviorName}. If the matching WorkerBlob file is missing,
     * logs ota_promote_blob_missing and clears the marker. Otherwise it runs
     * nativeVerifyAndPromoteBlob on a background coroutine and, on success, commits the
     * stored config and writes it to AppStorage.json.
     *
     * No-ops silently if no pending marker exists.
     */
    @JvmStatic
    fun checkAndPromoteWorkerBlob(context: Context, behaviorName: String) {
        val prefs = getOtaPrefs(context)
        val pending = prefs.getString("$KEY_WORKER_PENDING_PREFIX$behaviorName", null) ?: return

        // Format: "assetId:assetVersion"
        val parts = pending.split(":")
        // For example, "123:7" gives assetId 123 and assetVersion 7. A malformed marker makes this
        // return early and is left in place.
        val assetId = parts.getOrNull(0)?.toLongOrNull() ?: run {
            Log.d(TAG, "checkAndPromoteWorkerBlob: malformed pending marker for $behaviorName (no assetId): '$pending'")
            return
        }
        val assetVersion = parts.getOrNull(1)?.toLongOrNull() ?: run {
            Log.d(TAG, "checkAndPromoteWorkerBlob: malformed pending marker for $behaviorName (no assetVersion): '$pending'")
            return
        }

        val blobFile = File(context.filesDir, "appData/OTAWorkerBlobs/WorkerBlob_${assetId}_${assetVersion}")
        if (!blobFile.exists()) {
            logEvent("ota_promote_blob_missing", "background_ota_worker", listOf(
                com.fenrotor.client.datastructures.NameValuePair("behavior_name", behaviorName),
                com.fenrotor.client.datastructures.NameValuePair("asset_id", assetId.toString()),
                com.fenrotor.client.datastructures.NameValuePair("asset_version", assetVersion.toString())
            ))
            // The marker is cleared so that a missing blob isn't looked for again on the next
            // call.
            clearPendingWorkerBlob(prefs, behaviorName)
            return
        }

        // If any stored key or the config is missing, this returns with the marker left in place
        // and no promotion tracked.
        val patchStorageKey = prefs.getPatchStorageKey(behaviorName) ?: return
        val perUserPatchKey = prefs.getPerUserPatchKey(behaviorName) ?: return
        val storedConfig = prefs.getStoredConfigJson(behaviorName) ?: return
        // This has the same shape that writeConfigToAppStorage stores: the per-user key mapped to
        // a one-element array.
        val wrappedConfig = JSONObject().put(perUserPatchKey, JSONArray().put(storedConfig)).toString()


        // The claim comes after every early return, so no path above can leave the behavior marked
        // in flight.
        if (!trackPromotionStarted(behaviorName, assetId, assetVersion)) return

        // This scope isn't tied to any lifecycle, so the launched work outlives the caller.
        CoroutineScope(Dispatchers.IO).launch {
            val blobPath = blobFile.absolutePath
            val promoted = nativeVerifyAndPromoteBlob(blobPath, assetId, assetVersion, behaviorName)
            logEvent(
                if (promoted) "ota_promote_success" else "ota_promote_failed",
                "background_ota_worker",
                listOf(
                    com.fenrotor.client.datastructures.NameValuePair("behavior_name", behaviorName),
                    com.fenrotor.client.datastructures.NameValuePair("asset_id", assetId.toString()),
                    com.fenrotor.client.datastructures.NameValuePair("asset_version", assetVersion.toString())
                )
            )
            if (promoted) {
                // A missing native implementation doesn't stop the AppStorage.json write below.
                try {
                    // The boolean result is ignored, and the AppStorage.json write runs either
                    // way.
                    nativeCommitOtaConfig(patchStorageKey, wrappedConfig)
                } catch (_: UnsatisfiedLinkError) { }
                // No workerId is passed, so the default ".tmp" suffix is used.
                val writeResult = writeConfigToAppStorage(
                    context, patchStorageKey, perUserPatchKey, storedConfig
                )
                writeResult.exceptionOrNull()?.let {
                    Log.w(TAG, "checkAndPromoteWorkerBlob: writeConfigToAppStorage failed for $behaviorName: $it")
                }
            }
            // The promotion is counted by the native result alone, even if the AppStorage.json
            // write failed.
            trackPromotionFinished(behaviorName, promoted)
        }
    }

    /** Clears the pending WorkerBlob marker for [behaviorName]; called from native code. */
    @JvmStatic
    fun clearPendingWorkerBlobFromNative(behaviorName: String) {
        val context = MainApplication.getAppContext() ?: run {
            Log.w(TAG, "clearPendingWorkerBlobFromNative: could not obtain context for $behaviorName")
            return
        }
        clearPendingWorkerBlob(getOtaPrefs(context), behaviorName)
    }

    /** Removes the ota_worker_pending_{behaviorName} marker from [prefs]. */
    fun clearPendingWorkerBlob(prefs: SharedPreferences, behaviorName: String) {
        prefs.edit { remove("$KEY_WORKER_PENDING_PREFIX$behaviorName") }
    }

    /**
     * Returns the version of a pending (not-yet-promoted) WorkerBlob for [behaviorName],
     * or null if no pending blob exists.
     */
    fun getPendingWorkerBlobVersion(prefs: SharedPreferences, behaviorName: String): Long? {
        val pending = prefs.getString("$KEY_WORKER_PENDING_PREFIX$behaviorName", null) ?: return null
        // Only the version part is returned. A marker like "123:x" yields null even though a
        // marker exists.
        return pending.split(":").getOrNull(1)?.toLongOrNull()
    }

    /**
     * Returns the AssetVersion stored in AppStorage.json for the given keys,
     * or null if the file, the entry or the version is missing.
     */
    fun getCachedAssetVersionFromAppStorage(
        context: Context,
        patchStorageKey: String,
        perUserPatchKey: String,
    ): Long? {
        val file = File(context.filesDir, APP_STORAGE_RELATIVE_PATH)
        if (!file.exists()) return null
        return runCatching {
            // Any read or parse failure is caught and yields null.
            val patchMap = JSONObject(JSONObject(file.readText()).optString(patchStorageKey, "{}"))
            val array = patchMap.optJSONArray(perUserPatchKey) ?: return null
            if (array.length() == 0) return null
            val entry = array.optJSONObject(0) ?: return null
            val v = entry.optLong("AssetVersion", -1)
            // A version actually stored as -1 is indistinguishable from a missing one and also
            // yields null.
            v.takeIf { it != -1L }  // -1 means no stored version
        }.getOrNull()
    }
}
