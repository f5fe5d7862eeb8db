package monitoring

import android.os.SystemClock
import com.fenrotor.universalapp.logging.LoggingProtocol

/**
 * Measures usage periods (the app visible, an experience running): a stop reports how long the
 * period ran, in milliseconds, to the engine's telemetry (value "usage_time_ms"). A start while one
 * runs, or a stop without one, does nothing.
 */
class UsageMonitor private constructor() {
    private var startedAt = -1L

    @Synchronized
    fun start() {
        if (startedAt < 0) startedAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun stop() {
        if (startedAt >= 0) {
            LoggingProtocol.logValue("usage_time_ms", SystemClock.elapsedRealtime() - startedAt)
            startedAt = -1L
        }
    }

    companion object {
        private val instance = UsageMonitor()

        @JvmStatic
        fun getInstance() = instance
    }
}
