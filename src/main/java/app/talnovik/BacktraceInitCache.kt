package app.talnovik

import android.content.Context
import androidx.core.content.edit
import app.flags.FeatureFlags
import logging.Logger
import app.util.PrefsStore
import org.json.JSONObject

/**
 * Caches Backtrace initialization values in preferences so they survive across
 * process boundaries.
 *
 * All reads go through [PrefsStore] under the given context; this object holds no
 * memory-backed state.
 */
object BacktraceInitCache {

    /** Persists the current [FeatureFlags] values to the cache. */
    @JvmStatic
    fun saveDefaults(context: Context) {
        // edit without commit = true applies asynchronously, so the write may not be on disk when
        // this returns.
        PrefsStore.from(context).get("backtrace_init_cache").edit {
            putString("upload_url", FeatureFlags.getInstance().uploadUrl)
            putString("upload_token", FeatureFlags.getInstance().uploadToken)
            putInt("anr_maximum_timeout", FeatureFlags.getInstance().anrMaximumTimeout)
            putInt("crash_upload_percentage", FeatureFlags.getInstance().javaCrashUploadPercentage)
            putInt("anr_upload_percentage", FeatureFlags.getInstance().javaAnrUploadPercentage)
        }
        Logger.info("app.backtrace", "Persisted Backtrace init values to cache")
    }

    /**
     * Persists values extracted from a remote API response [json] so they can be
     * read back via [readAndClear].
     * If any key is absent, the corresponding [FeatureFlags] value is used.
     */
    @JvmStatic
    fun saveFromJson(json: JSONObject, context: Context) {
        PrefsStore.from(context).get("backtrace_init_cache").edit {
            // optString and optInt return the FeatureFlags value when the key is absent. optInt
            // also falls back when the value is neither a number nor a numeric string.
            putString("upload_url", json.optString("JavaCrashUploadToBacktraceUrl", FeatureFlags.getInstance().uploadUrl))
            putString("upload_token", json.optString("JavaCrashUploadToBacktraceToken", FeatureFlags.getInstance().uploadToken))
            putInt("anr_maximum_timeout", json.optInt("JavaANRMaximumTimeout", FeatureFlags.getInstance().anrMaximumTimeout))
            putInt("crash_upload_percentage", json.optInt("JavaCrashUploadToBacktracePercentage", FeatureFlags.getInstance().javaCrashUploadPercentage))
            putInt("anr_upload_percentage", json.optInt("JavaANRUploadToBacktracePercentage", FeatureFlags.getInstance().javaAnrUploadPercentage))
        }
        Logger.info("app.backtrace", "Persisted Backtrace init values from fetch JSON")
    }

    /**
     * Reads cached values, clears the cache synchronously, and returns the values.
     * Missing values fall back to [FeatureFlags].
     */
    @JvmStatic
    fun readAndClear(context: Context): BacktraceInitValues {
        // Every value is read before the clear below, because the clear erases the only copy.
        val prefs = PrefsStore.from(context).get("backtrace_init_cache")
        // Keys that were never saved return the current FeatureFlags value as the default.
        val uploadUrl = prefs.getString("upload_url", FeatureFlags.getInstance().uploadUrl)!!
        val uploadToken = prefs.getString("upload_token", FeatureFlags.getInstance().uploadToken)!!
        val anrMaxTimeout = prefs.getInt("anr_maximum_timeout", FeatureFlags.getInstance().anrMaximumTimeout)
        val crashPercentage = prefs.getInt("crash_upload_percentage", FeatureFlags.getInstance().javaCrashUploadPercentage)
        val anrPercentage = prefs.getInt("anr_upload_percentage", FeatureFlags.getInstance().javaAnrUploadPercentage)

        val values = BacktraceInitValues(uploadUrl, uploadToken, anrMaxTimeout, crashPercentage, anrPercentage)

        // commit = true writes synchronously, so a second call, even right away, gets FeatureFlags
        // values rather than the cached ones.
        prefs.edit(commit = true) { clear() }
        Logger.info("app.backtrace", "Read and burned Backtrace init values from cache")

        return values
    }
}
