package gameui

import android.content.Context
import android.hardware.display.DisplayManager

/**
 * Tells the engine how many secondary (presentation) displays are connected while started: at
 * start and on each display added, removed or changed.
 */
class SecondaryController(context: Context) : DisplayManager.DisplayListener {
    private val displayManager = context.getSystemService(DisplayManager::class.java)
    private var started = false

    fun start() {
        val manager = displayManager ?: return
        if (started) {
            return
        }
        started = true
        manager.registerDisplayListener(this, null)
        report()
    }

    fun stop() {
        if (!started) {
            return
        }
        started = false
        displayManager?.unregisterDisplayListener(this)
    }

    override fun onDisplayAdded(displayId: Int) = report()

    override fun onDisplayRemoved(displayId: Int) = report()

    override fun onDisplayChanged(displayId: Int) = report()

    private fun report() {
        val count = displayManager?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.size ?: 0
        nativeSetSecondaryDisplayCount(count)
    }

    private companion object {
        @JvmStatic
        external fun nativeSetSecondaryDisplayCount(count: Int)
    }
}
