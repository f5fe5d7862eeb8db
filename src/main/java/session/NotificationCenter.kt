/*
 * post wraps delivery to every listener in one Runnable. It runs that Runnable on the attached
 * activity's UI thread, or directly on the caller's thread when no activity is attached or it has
 * been collected.
 */
package session

import android.app.Activity
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The app's notifications (an id and its data) to its listeners, delivered on the UI thread of
 * the attached activity (at once when posted there).
 */
class NotificationCenter private constructor() {

    fun interface Listener {
        fun onNotification(id: Int, data: Bundle?)
    }

    /**
     * Copy-on-write set: a listener added twice is kept once, and listeners may remove themselves
     * during a delivery.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    /**
     * Weak, so the singleton never keeps an activity alive. Volatile, so post on any thread sees
     * the latest attach.
     */
    @Volatile
    private var activity = WeakReference<Activity>(null)

    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun post(id: Int, data: Bundle?) {
        val deliver = Runnable { listeners.forEach { it.onNotification(id, data) } }
        // runOnUiThread returns Unit, so the elvis branch runs only when no activity is held.
        activity.get()?.runOnUiThread(deliver) ?: deliver.run()
    }

    companion object {
        const val LOGOUT = 2
        private val instance = NotificationCenter()

        @JvmStatic
        fun getInstance() = instance
    }
}
