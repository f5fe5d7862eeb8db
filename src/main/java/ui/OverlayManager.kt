/*
 * getOverlayView returns null until setOverlayView is called, and a later call replaces the view.
 */
package ui

import android.view.View

/**
 * Holds the view that overlays are shown in over the game, once the game layout is in place.
 */
class OverlayManager {
    private var overlayView: View? = null

    fun setOverlayView(view: View) {
        overlayView = view
    }

    fun getOverlayView(): View? = overlayView
}
