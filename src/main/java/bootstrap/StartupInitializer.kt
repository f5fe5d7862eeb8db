/*
 * An AtomicBoolean lets only the first call in the process through. It is set before the steps
 * run, so later calls skip them even if that first run threw.
 */
package bootstrap

import android.app.Activity
import com.fenrotor.universalapp.logging.LoggingProtocol
import common.ServiceLocator
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The game activity's start-up steps, once per process: the services get the application context
 * and the engine's logging channel opens (the engine library is loaded by then). A recreated
 * activity finds them done.
 */
object StartupInitializer {
    private val initialized = AtomicBoolean(false)

    @JvmStatic
    fun initialize(activity: Activity) {
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        ServiceLocator.getInstance().attach(activity)
        LoggingProtocol.initialize()
    }
}
