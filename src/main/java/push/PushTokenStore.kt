package push

import android.content.Context
import app.device.PreferencesHelper

/**
 * The device's push token of each push platform ("GcmPlatform"), kept in the key-value store as the
 * push host hands it to the app's messaging service.
 */
class PushTokenStore {
    fun getToken(context: Context, platform: String): String? =
        PreferencesHelper.getKeyValues(context).getString(KEY_PREFIX + platform, null)

    fun setToken(context: Context, platform: String, token: String) {
        PreferencesHelper.getKeyValues(context).edit().putString(KEY_PREFIX + platform, token).apply()
    }

    private companion object {
        const val KEY_PREFIX = "push_token_"
    }
}
