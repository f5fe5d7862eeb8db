/*
 * A singleton lifecycle observer; onStart sends the current widthPixels, heightPixels and
 * densityDpi even when they match the last values sent.
 */
package com.fenrotor.protocols.devicedisplay

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Tells the engine the size and density of the activity's display each time the activity starts. */
object DeviceDisplayHandler : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        // Owners that are not an Activity send nothing.
        val metrics = (owner as? Activity)?.resources?.displayMetrics ?: return
        nativeSetDisplayInfo(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
    }

    @JvmStatic
    private external fun nativeSetDisplayInfo(widthPixels: Int, heightPixels: Int, densityDpi: Int)
}
