/*
 * onResumed sends the wall-clock time in milliseconds. Each call sends it again.
 */
package tracking

import com.fenrotor.universalapp.logging.LoggingProtocol

/** Telemetry of a launch through a link: when the app was resumed for it. */
class LaunchTelemetry private constructor() {

    fun onResumed() {
        LoggingProtocol.logTimestamp("protocol_launch_resumed", System.currentTimeMillis())
    }

    companion object {
        private val instance = LaunchTelemetry()

        @JvmStatic
        fun getInstance() = instance
    }
}
