/*
 * initialize is synchronized and does nothing until the engine library reports loaded, so early
 * calls are simply repeated later. The flag is set before LoggingProtocol.initialize, so that call
 * happens at most once per process.
 */
package telemetry

import android.content.Context
import com.fenrotor.gloop.Loader
import com.fenrotor.universalapp.logging.LoggingProtocol

/**
 * Opens the app's telemetry channel into the engine (LoggingProtocol) once the engine library is
 * loaded; what was logged before goes over then, in order. Later calls do nothing.
 */
class TelemetryInitializer private constructor() {
    private var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        if (!initialized && Loader.get().isLoaded()) {
            initialized = true
            LoggingProtocol.initialize()
        }
    }

    companion object {
        private val instance = TelemetryInitializer()

        @JvmStatic
        fun getInstance() = instance
    }
}
