/*
 * get computes the agent on first use and caches it in a volatile field; prefetch only calls get,
 * so the cache is filled early.
 */
package appinfo

import android.content.Context
import android.webkit.WebSettings

/**
 * The app's own WebView user agent: the system's default one with the app's package and version
 * appended. prefetch works it out ahead of time (the default agent is slow to read).
 */
object WebViewUserAgent {
    @Volatile
    private var userAgent: String? = null

    @JvmStatic
    fun prefetch(context: Context) {
        get(context)
    }

    @JvmStatic
    fun get(context: Context): String =
        userAgent ?: run {
            // A null versionName prints as "null" in the suffix.
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            "${WebSettings.getDefaultUserAgent(context)} ${context.packageName}/$version".also { userAgent = it }
        }
}
