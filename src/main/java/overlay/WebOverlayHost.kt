package overlay

import android.app.Activity
import android.view.View

/**
 * The view that web overlays show in, looked up by its id in the activity once the game layout is
 * in place.
 */
class WebOverlayHost(private val activity: Activity, private val viewId: Int) {

    fun getView(): View? = activity.findViewById(viewId)

    /** Keeps the overlay's content above the soft keyboard: its bottom padding is the keyboard's height. */
    fun setKeyboardHeight(height: Int) {
        getView()?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, height) }
    }
}
