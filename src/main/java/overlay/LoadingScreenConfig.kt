package overlay

import app.device.PreferencesHelper
import com.fenrotor.client.MainApplication

/**
 * The loading screen's look: a plain background without the progress bar when the app's settings
 * ask for it.
 */
object LoadingScreenConfig {
    const val KEY_PLAIN_BACKGROUND = "loading_screen_plain_background"

    @JvmStatic
    fun usePlainBackground(): Boolean =
        PreferencesHelper.getPreferences(MainApplication.getAppContext()).getBoolean(KEY_PLAIN_BACKGROUND, false)
}
