/*
 * One process-wide object keeps the browser tracker id in a volatile field. initialize loads it
 * from the key-value store, setBrowserTrackerId updates both the field and the store, and every
 * step sent carries the current value. Steps come from lifecycle onStart and the two static
 * home-page calls.
 */
package attribution

import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.device.PreferencesHelper
import com.fenrotor.client.datastructures.NameValuePair
import events.EventStream

/**
 * Install attribution of the app's start: the steps from opening the app to an interactive home
 * page go out as "attribution" events with the browser tracker id (kept in the key-value store,
 * so it is known before the engine reports it again).
 */
object AttributionTracker : DefaultLifecycleObserver {
    const val KEY_BROWSER_TRACKER_ID = "attributionBrowserTrackerId"

    @Volatile
    private var browserTrackerId = 0L

    @JvmStatic
    fun initialize(context: Context) {
        // 0 when nothing was saved; steps sent before initialize also carry 0.
        browserTrackerId = PreferencesHelper.getKeyValues(context).getLong(KEY_BROWSER_TRACKER_ID, 0L)
    }

    override fun onStart(owner: LifecycleOwner) {
        track("appOpen")
    }

    @JvmStatic
    fun onHomePageLoaded(activity: Activity) {
        track("homePageLoaded")
    }

    @JvmStatic
    fun onHomePageInteractive(activity: Activity) {
        track("homePageInteractive")
    }

    @JvmStatic
    fun setBrowserTrackerId(context: Context, id: Long) {
        browserTrackerId = id
        // apply writes in the background; the field already holds the new id, so later steps don't
        // wait for the write.
        PreferencesHelper.getKeyValues(context).edit().putLong(KEY_BROWSER_TRACKER_ID, id).apply()
    }

    private fun track(step: String) {
        EventStream.sendEvent("attribution", step, listOf(NameValuePair("browserTrackerId", browserTrackerId.toString())), false)
    }
}
