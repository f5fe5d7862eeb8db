/*
 * One process-wide object keeps the resume time; onPause sends the whole seconds since then and
 * clears it, so a pause without a resume sends nothing.
 */
package appusage

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.fenrotor.client.datastructures.NameValuePair
import events.EventStream

/** App usage: each time in the foreground (resume to pause) goes out as an "appUsage" event, in seconds. */
object AppUsageObserver : DefaultLifecycleObserver {
    private var resumedAt = -1L

    override fun onResume(owner: LifecycleOwner) {
        resumedAt = SystemClock.elapsedRealtime()
    }

    override fun onPause(owner: LifecycleOwner) {
        if (resumedAt >= 0) {
            // Integer division truncates: 2999 ms sends "2", and anything under a second sends
            // "0".
            val seconds = (SystemClock.elapsedRealtime() - resumedAt) / 1000
            EventStream.sendEvent("appUsage", "foreground", listOf(NameValuePair("seconds", seconds.toString())), false)
            resumedAt = -1L
        }
    }
}
