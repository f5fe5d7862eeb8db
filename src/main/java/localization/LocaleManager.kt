package localization

import android.content.Context
import android.content.res.Resources
import app.device.PreferencesHelper
import com.fenrotor.client.MainApplication
import java.util.Locale

/**
 * The locales the app can run in: the device's own (the default) and the one the user chose for
 * the app, kept in the app's settings under [KEY_USER_LOCALE].
 */
class LocaleManager private constructor() {

    /** A locale by its BCP 47 tag. */
    class LocaleValue(private val tag: String) {
        fun getLocaleTag(): String = tag
    }

    /** The device's first locale, read from the system so that no app override changes it. */
    @Suppress("UNUSED_PARAMETER")
    fun getDefaultLocaleValue(context: Context): LocaleValue =
        LocaleValue(Resources.getSystem().configuration.locales[0].toLanguageTag())

    /** The user's choice, or null when there is none. */
    fun getUserLocaleValue(): LocaleValue? =
        PreferencesHelper.getPreferences(MainApplication.getAppContext())
            .getString(KEY_USER_LOCALE, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { LocaleValue(it) }

    companion object {
        const val KEY_USER_LOCALE = "user_locale"

        private val instance = LocaleManager()

        @JvmStatic
        fun getInstance(): LocaleManager = instance

        @JvmStatic
        fun toLocale(tag: String): Locale = Locale.forLanguageTag(tag)
    }
}
