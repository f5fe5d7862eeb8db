/*
 * The activity is held weakly, so it is not kept alive. onPause clears it only when the pausing
 * activity is the one held, so a late pause of the previous activity leaves the newly resumed one
 * in place.
 */
package tracking

import android.app.Activity
import java.lang.ref.WeakReference

/** The activity in the foreground: the last one resumed, until it pauses. */
class ForegroundActivityTracker private constructor() {
    @Volatile
    private var foreground = WeakReference<Activity>(null)

    fun onResume(activity: Activity) {
        foreground = WeakReference(activity)
    }

    fun onPause(activity: Activity) {
        if (foreground.get() === activity) foreground = WeakReference(null)
    }

    fun getForegroundActivity(): Activity? = foreground.get()

    companion object {
        private val instance = ForegroundActivityTracker()

        @JvmStatic
        fun getInstance() = instance
    }
}
