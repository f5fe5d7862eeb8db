/*
 * Reads every entry of the app's preferences once, timing the read on the elapsed-realtime clock,
 * and passes the entry count and the milliseconds it took to a log function the caller supplies.
 * The companion keeps the one instance and a log function that writes to Logger under a fixed tag.
 */
package util

import android.content.Context
import android.os.SystemClock
import app.device.PreferencesHelper
import logging.Logger

/**
 * Loads the app's settings file into memory off the main thread, so the settings reads of the
 * start-up find it loaded, and reports what it read through the given log.
 */
class NativeSettingsReader private constructor() {

    fun load(context: Context, log: (String) -> Unit) {
        val start = SystemClock.elapsedRealtime()
        val count = PreferencesHelper.getPreferences(context).all.size
        log("Loaded $count native settings in ${SystemClock.elapsedRealtime() - start} ms")
    }

    companion object {
        private const val TAG = "NativeSettingsReader"

        private val instance = NativeSettingsReader()

        @JvmStatic
        fun getInstance(): NativeSettingsReader = instance

        @JvmStatic
        fun log(message: String) {
            Logger.i(TAG, message)
        }
    }
}
