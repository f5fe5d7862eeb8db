/*
 * setup must run before resume, which starts the repeating check, and pause cancels it. Each check
 * posts a tick that stamps the time on the main thread and clears hangReported, so a check that
 * finds the stamp too old reports once until the main thread runs again.
 */
package com.fenrotor.protocols.apphangmonitor

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.fenrotor.universalapp.logging.LoggingProtocol
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import logging.Logger

/**
 * Watches the main thread while resumed: a watchdog thread posts a tick to it every second, and a
 * main thread that has not run a tick for five seconds is reported as a hang, once per hang.
 */
class AppHangMonitor {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var watchdog: ScheduledExecutorService? = null
    private var task: ScheduledFuture<*>? = null

    @Volatile
    private var lastTick = 0L

    @Volatile
    private var hangReported = false

    fun setup() {
        watchdog = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, TAG).apply { isDaemon = true }
        }
    }

    /**
     * Before setup this is a no-op; lastTick restarts so paused time is not counted.
     */
    fun resume() {
        val executor = watchdog ?: return
        if (task != null) {
            return
        }
        lastTick = SystemClock.uptimeMillis()
        task = executor.scheduleWithFixedDelay(::check, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    fun pause() {
        task?.cancel(false)
        task = null
    }

    /**
     * Example: if the main thread blocks right after a tick at 0, the ticks posted by later checks
     * wait in its queue, and the check at about 5000 reports.
     */
    private fun check() {
        if (SystemClock.uptimeMillis() - lastTick >= HANG_MS && !hangReported) {
            hangReported = true
            Logger.w(TAG, "Main thread has not responded for $HANG_MS ms.")
            LoggingProtocol.logEvent("app_hang_detected")
        }
        mainHandler.post {
            lastTick = SystemClock.uptimeMillis()
            hangReported = false
        }
    }

    private companion object {
        const val TAG = "AppHangMonitor"
        const val TICK_MS = 1000L
        const val HANG_MS = 5000L
    }
}
