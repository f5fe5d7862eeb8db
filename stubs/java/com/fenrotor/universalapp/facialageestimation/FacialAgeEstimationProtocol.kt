/* Stand-in for the facial age estimation host (a camera-based age check SDK), which cannot run
 * here: a lifecycle observer that logs each event under the tag "FacialAgeEstimationProtocol". */
package com.fenrotor.universalapp.facialageestimation

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object FacialAgeEstimationProtocol : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        Log.i("FacialAgeEstimationProtocol", event.name)
    }
}
