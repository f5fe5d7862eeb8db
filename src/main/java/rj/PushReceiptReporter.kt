/*
 * Sends one push-received event to the event stream. Its parameters are the app's current state
 * first, then the device's notification settings parameters.
 */
package rj

import android.content.Context
import com.fenrotor.client.datastructures.NameValuePair
import events.EventStream
import push.PushNotificationManager
import state.AppStateTracker

object PushReceiptReporter {
    /** Reports that a push was received, with the app's state and the device's notification settings then. */
    @JvmStatic
    fun report(context: Context) {
        EventStream.sendEvent("pushNotification", "received",
            listOf(NameValuePair("appState", AppStateTracker.getAppState(context))) + PushNotificationManager.getSettingsParameters(), false)
    }
}
