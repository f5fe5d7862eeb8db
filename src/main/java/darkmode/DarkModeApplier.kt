/*
 * Sets the insets controller's light-appearance flags for both bars. dark true turns them off,
 * giving light icons; dark false turns them on, giving dark icons.
 */
package darkmode

import android.app.Activity
import androidx.core.view.WindowCompat

/** Draws the activity's system bar icons light on a dark theme and dark on a light one. */
object DarkModeApplier {
    @JvmStatic
    fun apply(activity: Activity, dark: Boolean) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
    }
}
