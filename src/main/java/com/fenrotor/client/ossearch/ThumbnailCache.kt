package com.fenrotor.client.ossearch

import android.graphics.Bitmap

/**
 * The thumbnails one run has fetched, by URL (null for one whose fetch failed), shared by the run's
 * concurrent fetches so that a thumbnail is fetched once.
 */
class ThumbnailCache private constructor() {
    private val bitmaps = HashMap<String, Bitmap?>()

    @Synchronized
    fun contains(url: String): Boolean = bitmaps.containsKey(url)

    @Synchronized
    operator fun get(url: String): Bitmap? = bitmaps[url]

    @Synchronized
    fun put(url: String, bitmap: Bitmap?) {
        bitmaps[url] = bitmap
    }

    companion object {
        fun create(): ThumbnailCache = ThumbnailCache()
    }
}
