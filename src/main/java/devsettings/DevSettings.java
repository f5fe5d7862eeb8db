/*
 * Reads developer toggles from the app's preferences. The flag-overrides key reads as false when
 * it was never written.
 */
package devsettings;

import app.device.PreferencesHelper;

import com.fenrotor.client.MainApplication;

/** Developer settings, read from the app's settings; each is off unless set there. */
public final class DevSettings {
    public static final String KEY_FLAG_OVERRIDES = "dev_flag_overrides_enabled";

    private DevSettings() {}

    /** Whether the flag overrides of flagstore.FlagOverrideStore are handed to the engine. */
    public static boolean isFlagOverridesEnabled() {
        return PreferencesHelper.getPreferences(MainApplication.getAppContext())
                .getBoolean(KEY_FLAG_OVERRIDES, false);
    }
}
