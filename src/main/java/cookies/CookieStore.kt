/*
 * Clears cookies through the WebView's process-wide CookieManager. Each cookie name is overwritten
 * with an empty value that expired at the epoch, and the store is then flushed to disk.
 */
package cookies

import android.webkit.CookieManager

/** The web's cookie jar (the WebView's CookieManager). */
class CookieStore private constructor() {

    /** Expires every cookie the jar holds for each given URL. */
    fun clear(websiteUrl: String?, baseUrl: String?) {
        val manager = CookieManager.getInstance()
        for (url in listOfNotNull(websiteUrl, baseUrl)) {
            // getCookie returns a string like "a=1; b=2". Splitting on ';' and cutting at '='
            // gives the names "a" and "b". A URL with no cookies returns null and is skipped.
            manager.getCookie(url)?.split(";")?.forEach { cookie ->
                val name = cookie.substringBefore('=').trim()
                if (name.isNotEmpty()) {
                    manager.setCookie(url, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
                }
            }
        }
        // The flush runs even when no URL was given or nothing was cleared.
        manager.flush()
    }

    companion object {
        private val instance = CookieStore()

        @JvmStatic
        fun getInstance() = instance
    }
}
