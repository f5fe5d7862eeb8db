/*
 * One process-wide instance guards scheduling with an AtomicBoolean; the first schedule call flips
 * it and schedules OTA polling, and every later call returns at once.
 */
package background

import android.content.Context
import com.fenrotor.client.scheduledwork.OtaPollingWorker
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger

/**
 * Schedules the app's background work (the OTA config polling) once per process, after the engine
 * has loaded the flags that the work's schedule reads. Pending until then.
 */
class BackgroundTaskScheduler private constructor() {
    private val scheduled = AtomicBoolean(false)

    fun isPending(): Boolean = !scheduled.get()

    fun schedule(context: Context) {
        // compareAndSet lets one caller through among concurrent ones; isPending turns false here,
        // just before the work is scheduled.
        if (!scheduled.compareAndSet(false, true)) {
            return
        }
        Logger.i(TAG, "Scheduling background work.")
        OtaPollingWorker.scheduleOtaPolling(context)
    }

    companion object {
        private const val TAG = "BackgroundTaskScheduler"
        private val INSTANCE = BackgroundTaskScheduler()

        @JvmStatic
        fun getInstance(): BackgroundTaskScheduler = INSTANCE
    }
}
