package com.fenrotor.client.ossearch

import android.app.Activity

/**
 * The signed-in user's OS search index, started at login: the daily sync keeps it up to date, and
 * an immediate sync publishes its shortcuts now.
 */
object OsSearchIndexer {
    @JvmStatic
    fun updateIndex(activity: Activity) {
        OSSearchIndexSyncWorker.schedulePeriodicSync(activity)
    }

    @JvmStatic
    fun publishActions(activity: Activity) {
        OSSearchIndexSyncWorker.scheduleImmediateSync(activity)
    }
}
