package gameui

import android.app.Activity
import android.view.WindowManager

/** While the game is being streamed the screen stays on, as no touch keeps it awake. */
object GameStreamingMode {
    @JvmStatic
    fun enable(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @JvmStatic
    fun disable(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
