/*
 * fetchThumbnail yields a ShortcutResult whose bitmap createShortcut can take as the icon.
 * availableShortcutCount subtracts the published dynamic shortcuts from the per-activity maximum,
 * so a maximum of 5 with 3 published gives 2. The cache is shared across calls, so a URL fetched
 * once is answered from it afterwards.
 */
package shortcut

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.fenrotor.client.ossearch.ThumbnailCache
import com.fenrotor.platform.http.returntypes.ossearch.SearchIndexItem
import config.AppComponentProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * A thumbnail fetch's outcome: the bitmap (null when there is none), whether it came from the
 * run's cache, and whether the item's thumbnail failed to load.
 */
class ShortcutResult(val bitmap: Bitmap?, val cached: Boolean, val isFailed: Boolean)

/** Turns OS search items into app shortcuts: their thumbnails and the shortcut that opens each one's link. */
object ShortcutHelper {
    /** How many more dynamic shortcuts the app may publish. */
    fun availableShortcutCount(context: Context): Int =
        ShortcutManagerCompat.getMaxShortcutCountPerActivity(context) - ShortcutManagerCompat.getDynamicShortcuts(context).size

    /** The item's thumbnail: from the cache when this run has fetched its URL, else fetched over HTTP. */
    suspend fun fetchThumbnail(
        item: SearchIndexItem,
        thumbnailCache: ThumbnailCache,
        dispatcher: CoroutineDispatcher,
        appContext: Context,
    ): ShortcutResult {
        val url = item.thumbnailUrl
        // An item without a thumbnail is not a failure: the bitmap is null, nothing is cached and
        // isFailed is false.
        if (url.isEmpty()) return ShortcutResult(null, cached = false, isFailed = false)
        // When the cache knows the URL but yields null, the result still counts as failed.
        if (thumbnailCache.contains(url)) return thumbnailCache[url].let { ShortcutResult(it, cached = true, isFailed = it == null) }
        val bitmap = withContext(dispatcher) {
            // runCatching turns network and decode exceptions into null, and a non-2xx response
            // gives null as well.
            runCatching {
                // use closes the response whether decoding returns or throws.
                AppComponentProvider.getHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
                    if (it.isSuccessful) BitmapFactory.decodeStream(it.body.byteStream()) else null
                }
            }.getOrNull()
        }
        // Stored even when null, so a later call with this URL skips the fetch.
        thumbnailCache.put(url, bitmap)
        return ShortcutResult(bitmap, cached = false, isFailed = bitmap == null)
    }

    fun createShortcut(searchItem: SearchIndexItem, bitmap: Bitmap?, appContext: Context): ShortcutInfoCompat {
        // The id is derived from the place id, so the same place always gets the same shortcut id.
        // The intent is pinned to this app's package, so the link opens here.
        val builder = ShortcutInfoCompat.Builder(appContext, "os_search_${searchItem.placeId}")
            .setShortLabel(searchItem.name)
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(searchItem.url)).setPackage(appContext.packageName))
        // With no bitmap the shortcut is built without an icon.
        bitmap?.let { builder.setIcon(IconCompat.createWithBitmap(it)) }
        return builder.build()
    }
}
