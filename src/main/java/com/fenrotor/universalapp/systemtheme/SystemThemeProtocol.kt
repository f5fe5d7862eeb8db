/*
 * Tracks whether the system is in night mode and passes changes to three optional listeners. As a
 * lifecycle observer, onCreate keeps the application context and onStart does a first read. The
 * activity must call onConfigurationChanged itself on later configuration changes. The last theme
 * is remembered, and only a different one is passed on. onDestroy drops the context and callbacks
 * but keeps the theme, so a callback set for a later activity gets the previous theme at once.
 */
package com.fenrotor.universalapp.systemtheme

import android.content.Context
import android.content.res.Configuration
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import logging.Logger
import theme.SystemTheme

/**
 * Watches the system's light or dark theme for the activity that observes it: the theme is read
 * when the activity starts and on each configuration change, and a change goes to the theme
 * callback (its value), the theme change handler and the dark mode callback. A callback set later
 * gets the current theme at once.
 */
object SystemThemeProtocol : DefaultLifecycleObserver {
    private const val TAG = "SystemThemeProtocol"

    /**
     * Null until onCreate gets an owner that is a Context, and null again after onDestroy. While
     * it is null, onConfigurationChanged does nothing.
     */
    private var context: Context? = null
    /**
     * Null until the first read, so the first read always counts as a change.
     */
    private var theme: SystemTheme? = null
    private var themeCallback: ((String) -> Unit)? = null
    private var themeChangeHandler: ((SystemTheme) -> Unit)? = null
    private var darkModeCallback: ((Boolean) -> Unit)? = null

    override fun onCreate(owner: LifecycleOwner) {
        context = (owner as? Context)?.applicationContext
    }

    override fun onStart(owner: LifecycleOwner) {
        onConfigurationChanged()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        context = null
        themeCallback = null
        themeChangeHandler = null
        darkModeCallback = null
    }

    /** Reads the system theme again; the application's configuration is the system's. */
    fun onConfigurationChanged() {
        val current = context ?: return
        // Keeps only the night bits of uiMode. Both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // count as light.
        val night = current.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val newTheme = if (night == Configuration.UI_MODE_NIGHT_YES) SystemTheme.DARK else SystemTheme.LIGHT
        if (newTheme == theme) {
            return
        }
        Logger.i(TAG, "System theme: ${newTheme.value}")
        theme = newTheme
        // The three callbacks are told in this order, all with the same new theme.
        themeCallback?.invoke(newTheme.value)
        themeChangeHandler?.invoke(newTheme)
        darkModeCallback?.invoke(newTheme == SystemTheme.DARK)
    }

    fun setThemeCallback(callback: (String) -> Unit) {
        themeCallback = callback
        theme?.let { callback(it.value) }
    }

    fun setThemeChangeHandler(handler: (SystemTheme) -> Unit) {
        themeChangeHandler = handler
        theme?.let(handler)
    }

    fun setDarkModeCallback(callback: (Boolean) -> Unit) {
        darkModeCallback = callback
        theme?.let { callback(it == SystemTheme.DARK) }
    }
}
