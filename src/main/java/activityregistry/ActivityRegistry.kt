/*
 * Keeps weak references to created activities in creation order and returns the newest one still
 * alive. A separate volatile flag, set by onFlagsLoaded, records that the flags were loaded.
 */
package activityregistry

import android.app.Activity
import java.lang.ref.WeakReference

/** The app's live activities, newest last, and whether the flags were loaded for them. */
class ActivityRegistry private constructor() {
    private val activities = ArrayList<WeakReference<Activity>>()

    /**
     * Volatile so that a write on one thread is seen by readers on other threads without the lock
     * that the list needs.
     */
    @Volatile
    private var flagsLoaded = false

    @Synchronized
    fun onCreate(activity: Activity) {
        // Pruned on each create so the list does not keep cleared or destroyed entries. With A
        // then B created and B destroyed, current() walks back past B and returns A.
        activities.removeAll { it.get().let { a -> a == null || a.isDestroyed } }
        activities.add(WeakReference(activity))
    }

    fun onFlagsLoaded(activity: Activity) {
        flagsLoaded = true
    }

    fun isFlagsLoaded(): Boolean = flagsLoaded

    /** The newest live activity. */
    @Synchronized
    fun current(): Activity? = activities.asReversed().firstNotNullOfOrNull { it.get()?.takeUnless { a -> a.isDestroyed } }

    companion object {
        private val instance = ActivityRegistry()

        @JvmStatic
        fun getInstance() = instance
    }
}
