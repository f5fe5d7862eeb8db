package com.fenrotor.client.ossearch

import android.content.Context
import app.device.PreferencesHelper

/** The earliest time (epoch milliseconds) the next OS search index sync may run, in the key-value store. */
object SearchIndexSyncSchedule {
    private const val KEY_NEXT_ALLOWED_SYNC = "os_search_next_allowed_sync"

    fun nextAllowedSync(context: Context): Long =
        PreferencesHelper.getKeyValues(context).getLong(KEY_NEXT_ALLOWED_SYNC, 0L)

    fun setNextAllowedSync(context: Context, time: Long) {
        PreferencesHelper.getKeyValues(context).edit().putLong(KEY_NEXT_ALLOWED_SYNC, time).apply()
    }
}
