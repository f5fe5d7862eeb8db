/*
 * One process-wide instance keeps a weak reference to the slot view. show reuses the slot while it
 * sits in this activity's content view and otherwise adds a new full-width bottom FrameLayout.
 * hide only changes visibility.
 */
package banner

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * The banner slot at the bottom of the game activity, which the ads host fills: shown on the app's
 * own pages, hidden in an experience and while the activity is paused.
 */
class BannerController private constructor() {
    /**
     * Weak, so the instance holds no finished activity's views; once it is cleared, show builds a
     * new slot.
     */
    private var banner: WeakReference<View>? = null

    fun show(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // A slot from an earlier activity fails the parent check, so a recreated activity gets a
        // fresh one.
        val slot = banner?.get()?.takeIf { it.parent === content } ?: FrameLayout(activity).also {
            it.id = View.generateViewId()
            content.addView(
                it,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM,
                ),
            )
            banner = WeakReference(it)
        }
        slot.visibility = View.VISIBLE
    }

    fun hide() {
        banner?.get()?.visibility = View.GONE
    }

    companion object {
        private val INSTANCE = BannerController()

        @JvmStatic
        fun getInstance(): BannerController = INSTANCE
    }
}
