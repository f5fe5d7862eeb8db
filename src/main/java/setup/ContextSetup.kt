/*
 * Forwards the activity to the service locator's attach when the activity's base context is
 * attached.
 */
package setup

import android.app.Activity
import common.ServiceLocator

/**
 * What needs the activity's context as soon as it is attached: the app's services get the
 * application context they run in.
 */
object ContextSetup {
    @JvmStatic
    fun onBaseContextAttached(activity: Activity) {
        ServiceLocator.getInstance().attach(activity)
    }
}
