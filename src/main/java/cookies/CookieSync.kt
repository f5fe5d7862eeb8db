/*
 * Tells listeners when the cookies for the base URL have changed between flushes. flush persists
 * the CookieManager store, then reads the base URL's cookie string. It compares that string with
 * the last one seen, under the instance lock, and a difference notifies the listeners outside the
 * lock. syncFromEngine simply calls PreferencesHelper.
 */
package cookies

import android.webkit.CookieManager
import app.device.PreferencesHelper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps the web's and the engine's cookies in step. A flush writes the web's cookies to disk and
 * tells the listeners when those of the base URL changed since the last flush; syncFromEngine
 * takes the engine's cookies into the web.
 */
class CookieSync private constructor() {

    fun interface Listener {
        fun onCookieChanged()
    }

    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Guarded by the instance lock, and null before the first flush.
     */
    private var lastCookies: String? = null

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun flush(baseUrl: String?) {
        val manager = CookieManager.getInstance()
        manager.flush()
        // A null baseUrl reads as null, which counts as a change only if the last flush saw
        // cookies. For example, a first flush with a null baseUrl notifies nobody.
        val cookies = baseUrl?.let { manager.getCookie(it) }
        synchronized(this) {
            if (cookies == lastCookies) return
            lastCookies = cookies
        }
        listeners.forEach { it.onCookieChanged() }
    }

    companion object {
        private val instance = CookieSync()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun syncFromEngine() {
            PreferencesHelper.syncEngineCookies()
        }
    }
}
