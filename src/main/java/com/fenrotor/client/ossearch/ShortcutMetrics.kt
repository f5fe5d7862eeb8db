/*
 * Keeps the latest shortcut-fetch counts in a volatile field that any thread can read, and sends
 * each recorded set to the event stream under the target osSearchShortcuts; reset clears the field
 * and sends nothing.
 */
package com.fenrotor.client.ossearch

import com.fenrotor.client.datastructures.NameValuePair
import events.EventStream

/** The counts of the last single search result fetch, kept and sent to the event stream. */
object ShortcutMetrics {
    data class ShortcutStats(
        val total: Int,
        val withThumbnailUrl: Int,
        val resolved: Int,
        val cached: Int,
        val missingBitmap: Int,
        val shortcutsSet: Int,
    )

    @Volatile
    var stats: ShortcutStats? = null
        /**
         * Only record and reset can change it.
         */
        private set

    fun reset() {
        stats = null
    }

    /**
     * The stats are stored before they are sent, so readers see the new counts even if sendEvent
     * throws.
     */
    fun record(stats: ShortcutStats) {
        this.stats = stats
        EventStream.sendEvent("osSearchShortcuts", "recorded", listOf(
            NameValuePair("total", stats.total.toString()),
            NameValuePair("withThumbnailUrl", stats.withThumbnailUrl.toString()),
            NameValuePair("resolved", stats.resolved.toString()),
            NameValuePair("cached", stats.cached.toString()),
            NameValuePair("missingBitmap", stats.missingBitmap.toString()),
            NameValuePair("shortcutsSet", stats.shortcutsSet.toString())), false)
    }
}
