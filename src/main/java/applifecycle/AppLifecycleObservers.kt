/*
 * Each create call returns a new observer; the event name is lowercased, so ON_STOP logs as
 * app_lifecycle_on_stop.
 */
package applifecycle

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import com.fenrotor.universalapp.logging.LoggingProtocol

/** The app's lifecycle as the engine's telemetry sees it: one event per step ("app_lifecycle_on_start"). */
object AppLifecycleObservers {
    @JvmStatic
    fun create(): LifecycleObserver = LifecycleEventObserver { _, event ->
        LoggingProtocol.logEvent("app_lifecycle_${event.name.lowercase()}")
    }
}
