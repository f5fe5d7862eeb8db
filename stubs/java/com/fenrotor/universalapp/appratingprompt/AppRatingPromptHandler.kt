/* Stand-in for the app rating host (the store's in-app review service), which cannot run here: a
 * lifecycle observer that logs each event under the tag "AppRatingPromptHandler". No prompt shows. */
package com.fenrotor.universalapp.appratingprompt

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object AppRatingPromptHandler : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        Log.i("AppRatingPromptHandler", event.name)
    }
}
