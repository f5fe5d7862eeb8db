/*
 * The synchronized start and its flag make only the first call in a process count, even when
 * several activities start at once. The count is read, incremented and written back with an
 * asynchronous apply before it is logged.
 */
package session

import android.app.Activity
import app.device.PreferencesHelper
import com.fenrotor.universalapp.logging.LoggingProtocol

/**
 * Counts the app's sessions: the first activity start in a process begins one, counted in the
 * key-value store and reported to the engine's telemetry (value "session_count").
 */
class SessionMonitor private constructor() {
    private var started = false

    @Synchronized
    fun start(activity: Activity) {
        if (started) return
        started = true
        val store = PreferencesHelper.getKeyValues(activity.applicationContext)
        // A missing key reads 0, so the very first session is counted as 1.
        val count = store.getLong(KEY_SESSION_COUNT, 0L) + 1
        store.edit().putLong(KEY_SESSION_COUNT, count).apply()
        LoggingProtocol.logValue("session_count", count)
    }

    companion object {
        const val KEY_SESSION_COUNT = "sessionCount"
        private val instance = SessionMonitor()

        @JvmStatic
        fun getInstance() = instance
    }
}
