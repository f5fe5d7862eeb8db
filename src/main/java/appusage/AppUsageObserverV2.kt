/*
 * One process-wide object keeps the start time. onStop sends the whole seconds since then, with
 * the inExperience flag read at that moment, and clears the time, so a stop without a start sends
 * nothing.
 */
package appusage

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.fenrotor.client.datastructures.NameValuePair
import events.EventStream
import experience.ExperienceState

/**
 * App usage, second version: each visible time (start to stop) goes out as an "appUsage" event,
 * in seconds, with whether it ended inside an experience.
 */
object AppUsageObserverV2 : DefaultLifecycleObserver {
    private var startedAt = -1L

    override fun onStart(owner: LifecycleOwner) {
        startedAt = SystemClock.elapsedRealtime()
    }

    override fun onStop(owner: LifecycleOwner) {
        if (startedAt >= 0) {
            // Truncating division: 61500 ms sends "61".
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000
            // The experience flag reflects the state at stop, not over the whole visible time.
            EventStream.sendEvent(
                "appUsage",
                "visible",
                listOf(
                    NameValuePair("seconds", seconds.toString()),
                    NameValuePair("inExperience", ExperienceState.isInExperience().toString()),
                ),
                false,
            )
            startedAt = -1L
        }
    }
}
