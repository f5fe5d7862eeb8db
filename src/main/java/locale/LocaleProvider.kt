package locale

import com.fenrotor.client.MainApplication
import com.fenrotor.engine.jni.locale.NativeLocaleJavaInterface
import localization.LocaleManager

/**
 * Answers the engine's locale queries with the locale the app runs in: the user's choice, else
 * the device's.
 */
class LocaleProvider : NativeLocaleJavaInterface.Implementation {
    override fun getLocale(): String {
        val manager = LocaleManager.getInstance()
        return (manager.getUserLocaleValue() ?: manager.getDefaultLocaleValue(MainApplication.getAppContext()))
            .getLocaleTag()
    }
}
