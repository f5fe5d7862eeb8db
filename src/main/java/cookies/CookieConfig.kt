package cookies

import app.device.PreferencesHelper
import com.fenrotor.client.MainApplication

/** Cookie settings. */
object CookieConfig {
    /** Whether each start of the app flushes the web's cookies (setting "cookie_flush_on_start"). */
    @JvmStatic
    fun shouldFlushOnStart(): Boolean =
        PreferencesHelper.getPreferences(MainApplication.getAppContext()).getBoolean("cookie_flush_on_start", true)
}
