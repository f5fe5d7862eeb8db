package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.fenrotor.client.MainApplication;

/**
 * The app's settings. getPreferences holds the user and host settings (base domain and URLs, which
 * a run may point elsewhere); getKeyValues is the app's key-value store.
 */
public class PreferencesHelper {
    public static final String PREFERENCES_FILE = "prefs";
    public static final String KEY_VALUES_FILE = "key_values";
    public static final String KEY_BASE_DOMAIN = "base_domain";
    public static final String KEY_BASE_URL = "base_url";
    public static final String KEY_DETAILED_DEVICE_NAME = "detailed_device_name";
    public static final String DEFAULT_BASE_DOMAIN = "fenrotor.com";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getKeyValues(Context context) {
        return context.getSharedPreferences(KEY_VALUES_FILE, Context.MODE_PRIVATE);
    }

    static SharedPreferences settings() {
        return getPreferences(MainApplication.getAppContext());
    }

    public static String getBaseDomain() {
        return settings().getString(KEY_BASE_DOMAIN, DEFAULT_BASE_DOMAIN);
    }

    /** The web base URL: the stored one, else https://www. on the base domain. */
    public static String getBaseUrl() {
        return settings().getString(KEY_BASE_URL, "https://www." + getBaseDomain());
    }

    public static boolean useDetailedDeviceName() {
        return settings().getBoolean(KEY_DETAILED_DEVICE_NAME, false);
    }

    /** The app's version name from its package info, or null when it cannot be read. */
    public static String getAppVersion() {
        Context context = MainApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
