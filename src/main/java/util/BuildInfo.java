/*
 * Each fact is read from PreferencesHelper's preferences on every call, so a changed setting is
 * seen on the next call. A missing key reads as false.
 */
package util;

import app.device.PreferencesHelper;

import com.fenrotor.client.MainApplication;

/** Facts of this build that the app's settings can set; each is off unless set there. */
public final class BuildInfo {
    public static final String KEY_NEW_APP_MIGRATION = "new_app_migration_enabled";

    private BuildInfo() {}

    /** Whether this build sends its users on to the new app. */
    public static boolean isNewAppMigrationEnabled() {
        return PreferencesHelper.getPreferences(MainApplication.getAppContext())
                .getBoolean(KEY_NEW_APP_MIGRATION, false);
    }
}
