/*
 * Sends one share event with the chosen target's package and activity class as named parameters,
 * through the app's event stream.
 */
package shareanalytics

import com.fenrotor.client.datastructures.NameValuePair
import events.EventStream

/** Analytics of sharing: the app the user shared to. */
object ShareAnalytics {
    @JvmStatic
    fun onShareTargetChosen(packageName: String, className: String) {
        EventStream.sendEvent(
            "share",
            "targetChosen",
            listOf(NameValuePair("package", packageName), NameValuePair("activity", className)),
            false,
        )
    }
}
