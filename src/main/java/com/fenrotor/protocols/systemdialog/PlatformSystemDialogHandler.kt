/*
 * Holds the current activity weakly; because setActivity tells every observer each time, an
 * observer can get onReady more than once.
 */
package com.fenrotor.protocols.systemdialog

import android.app.Activity
import emergency.PlatformEmergencyObserver
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The platform's system dialogs, shown on the current activity. Observers of the emergency state
 * are told it is ready once an activity is set, and at once when they attach after that.
 */
object PlatformSystemDialogHandler {
    /**
     * The copy-on-write set ignores duplicate observers and lets onReady callbacks attach or
     * detach while setActivity iterates.
     */
    private val observers = CopyOnWriteArraySet<PlatformEmergencyObserver>()

    @Volatile
    private var activity: WeakReference<Activity>? = null

    @JvmStatic
    fun attachObserver(observer: PlatformEmergencyObserver) {
        observers += observer
        // After the activity is collected, get() returns null and newly attached observers are not
        // told.
        if (activity?.get() != null) {
            observer.onReady()
        }
    }

    @JvmStatic
    fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
        observers.forEach { it.onReady() }
    }

    @JvmStatic
    fun detachObserver(observer: PlatformEmergencyObserver) {
        observers -= observer
    }
}
