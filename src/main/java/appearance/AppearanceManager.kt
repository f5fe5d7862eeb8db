/*
 * One process-wide instance remembers the last theme handed to the native engine and skips equal
 * repeats; initialize forgets it, so the next setSystemTheme always reaches native code.
 */
package appearance

import logging.Logger
import theme.SystemTheme

/**
 * Hands the system theme to the engine, which draws the app's own UI in it. A theme is sent when it
 * differs from the last one sent since initialize, so each new activity sends it once again.
 */
class AppearanceManager private constructor() {
    /**
     * Null after initialize, so no theme compares equal to it.
     */
    @Volatile
    private var sentTheme: SystemTheme? = null

    fun initialize() {
        sentTheme = null
    }

    fun setSystemTheme(theme: SystemTheme) {
        if (theme == sentTheme) {
            return
        }
        sentTheme = theme
        Logger.i(TAG, "setSystemTheme: ${theme.value}")
        // Only the theme's value string crosses into native code.
        nativeSetSystemTheme(theme.value)
    }

    companion object {
        private const val TAG = "AppearanceManager"
        private val INSTANCE = AppearanceManager()

        @JvmStatic
        fun getInstance(): AppearanceManager = INSTANCE

        @JvmStatic
        private external fun nativeSetSystemTheme(theme: String)
    }
}
