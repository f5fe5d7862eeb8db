/*
 * Builds the device and locale values the engine reads. getDeviceInfo fills a fresh DeviceParams
 * with the memory class and low-memory thresholds through DeviceUtils. getLocaleInfo prefers the
 * launcher config's locale tag and falls back to the first locale in the context's configuration.
 */
package deviceinfo

import android.content.Context
import com.fenrotor.platform.util.DeviceUtils
import com.fenrotor.engine.jni.model.DeviceParams
import java.util.Locale

/**
 * The device facts handed to the engine: its memory figures, and the locale the game runs in.
 */
object DeviceInfoProvider {

    /** A locale as the engine takes it: the BCP 47 tag and the language code. */
    class LocaleInfo(private val locale: Locale) {
        /**
         * For example, a Brazilian Portuguese locale gives "pt-BR" here and "pt" from getLanguage.
         */
        fun getLocale(): String = locale.toLanguageTag()

        fun getLanguage(): String = locale.language
    }

    @JvmStatic
    fun getDeviceInfo(context: Context): DeviceParams =
        DeviceParams().also {
            DeviceUtils.fillMemoryClassInfo(context, it)
            DeviceUtils.updateLowMemoryThresholds(context, it)
        }

    /** The launcher's locale if it handed one in, else the locale of the context's resources. */
    @JvmStatic
    fun getLocaleInfo(context: Context, host: DeviceInfoHost): LocaleInfo {
        val launcherLocale = host.getLauncherConfig()?.locale
        return LocaleInfo(
            if (launcherLocale != null) Locale.forLanguageTag(launcherLocale) else context.resources.configuration.locales[0],
        )
    }
}
