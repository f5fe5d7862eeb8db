/*
 * Runs both steps on every call, with no guard, attaching services before the logging channel
 * opens; StartupInitializer runs the same pair once per process.
 */
package bootstrap

import android.app.Activity
import com.fenrotor.universalapp.logging.LoggingProtocol
import common.ServiceLocator

/**
 * The game activity's start-up steps as they ran before StartupInitializer, on every creation of
 * the activity: the services get the application context and the engine's logging channel opens
 * (the engine library is loaded by then).
 */
object LegacyStartupInitializer {
    @JvmStatic
    fun initialize(activity: Activity) {
        ServiceLocator.getInstance().attach(activity)
        LoggingProtocol.initialize()
    }
}
