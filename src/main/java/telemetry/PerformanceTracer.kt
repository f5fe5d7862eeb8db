/*
 * Each trace is measured from the process start on the uptime clock, which excludes deep sleep.
 * The synchronized set of ended names turns repeats of a name into no-ops.
 */
package telemetry

import android.os.Process
import android.os.SystemClock
import com.fenrotor.universalapp.logging.LoggingProtocol

/**
 * Start-up traces: each runs from the process start to its endTrace, which reports its length in
 * milliseconds to the engine's telemetry (value "trace_<name>"), once per process.
 */
class PerformanceTracer private constructor() {
    private val ended = HashSet<String>()

    @Synchronized
    fun endTrace(name: String) {
        if (ended.add(name)) {
            // A process started at uptime 1000 ms that ends "ui" at 1750 logs trace_ui as 750.
            LoggingProtocol.logValue("trace_$name", SystemClock.uptimeMillis() - Process.getStartUptimeMillis())
        }
    }

    companion object {
        private val instance = PerformanceTracer()

        @JvmStatic
        fun getInstance() = instance
    }
}
