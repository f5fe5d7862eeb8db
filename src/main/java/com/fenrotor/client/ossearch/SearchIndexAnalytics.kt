package com.fenrotor.client.ossearch

import com.fenrotor.client.datastructures.NameValuePair
import events.EventStream

/** The OS search index sync's events in the event stream. */
object SearchIndexAnalytics {
    private const val TARGET = "osSearchIndexSync"

    /**
     * One sync's counts: the fetched items, those with a thumbnail URL, the thumbnails fetched, the
     * shortcuts set, and the thumbnails whose fetch failed or that are missing.
     */
    data class SearchIndexSyncStats(
        val totalItems: Int,
        val url: Int,
        val cachedThumbnails: Int,
        val totalShortcuts: Int,
        val failedThumbnails: Int = 0,
        val missingThumbnails: Int = 0,
    )

    fun reportSyncStarted() {
        EventStream.sendEvent(TARGET, "started", emptyList(), false)
    }

    fun reportSyncCompleted(stats: SearchIndexSyncStats) {
        EventStream.sendEvent(TARGET, "completed", listOf(
            NameValuePair("totalItems", stats.totalItems.toString()),
            NameValuePair("url", stats.url.toString()),
            NameValuePair("cachedThumbnails", stats.cachedThumbnails.toString()),
            NameValuePair("totalShortcuts", stats.totalShortcuts.toString()),
            NameValuePair("failedThumbnails", stats.failedThumbnails.toString()),
            NameValuePair("missingThumbnails", stats.missingThumbnails.toString())), false)
    }
}
