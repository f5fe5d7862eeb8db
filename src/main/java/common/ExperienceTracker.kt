/*
 * Keeps two running totals in the app's key-value store. onExperienceStart adds one to the played
 * count, and onExperienceStop adds the given milliseconds to the total time. initialize only logs
 * both totals. Each call reads the stored value, adds to it and writes it back. A missing key
 * counts from zero.
 */
package common

import android.app.Activity
import app.device.PreferencesHelper
import logging.Logger

/**
 * Counts the experiences the user plays and the time spent in them, kept in the app's key-value
 * store across sessions.
 */
class ExperienceTracker {
    fun initialize(activity: Activity) {
        val keyValues = PreferencesHelper.getKeyValues(activity)
        Logger.i(TAG, "Experiences played: ${keyValues.getInt(KEY_COUNT, 0)}, ${keyValues.getLong(KEY_TIME_MS, 0L)} ms")
    }

    fun onExperienceStart(activity: Activity) {
        val keyValues = PreferencesHelper.getKeyValues(activity)
        // For example, a stored count of 4 becomes 5, and a first start with no key stored writes
        // 1.
        keyValues.edit().putInt(KEY_COUNT, keyValues.getInt(KEY_COUNT, 0) + 1).apply()
    }

    fun onExperienceStop(activity: Activity, timeInMs: Long) {
        val keyValues = PreferencesHelper.getKeyValues(activity)
        // A stored 60000 ms plus a 1500 ms session writes 61500.
        keyValues.edit().putLong(KEY_TIME_MS, keyValues.getLong(KEY_TIME_MS, 0L) + timeInMs).apply()
    }

    companion object {
        private const val TAG = "ExperienceTracker"
        const val KEY_COUNT = "experiences_played"
        const val KEY_TIME_MS = "experience_time_ms"
    }
}
