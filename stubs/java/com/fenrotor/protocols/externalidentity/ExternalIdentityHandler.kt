/* Stand-in for the external identity (sign-in provider) host, which cannot run here: a lifecycle
 * observer that logs each event of the activity it observes under the tag "ExternalIdentityHandler". */
package com.fenrotor.protocols.externalidentity

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object ExternalIdentityHandler : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        Log.i("ExternalIdentityHandler", event.name)
    }
}
