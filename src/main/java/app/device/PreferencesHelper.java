package app.device;

import android.content.Context;
import android.content.SharedPreferences;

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
    public static final String KEY_ENVIRONMENT = "environment";
    public static final String KEY_PLAYER_HOST = "player_host";
    public static final String KEY_ALTERNATE_HOST = "alternate_host";
    public static final String KEY_FLAG_BASE_URL = "flag_base_url";
    public static final String KEY_TELEMETRY = "telemetry";
    /** The client settings path under the flag base URL. */
    public static final String FLAG_PATH = "/v1/settings/application";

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

    /** The server environment the app talks to. */
    public static String getEnvironment() {
        return settings().getString(KEY_ENVIRONMENT, "production");
    }

    /** The web (player) host under the base domain, as stored. */
    public static String getPlayerHost() {
        return settings().getString(KEY_PLAYER_HOST, "www");
    }

    /** The stored API host, or null when there is none. */
    public static String getAlternateHost() {
        return settings().getString(KEY_ALTERNATE_HOST, null);
    }

    /** The client settings server: the stored one, else https://clientsettingscdn. on the base domain. */
    public static String getFlagBaseUrl() {
        return settings().getString(KEY_FLAG_BASE_URL, "https://clientsettingscdn." + getBaseDomain());
    }

    /** The client settings URL; the zstd one asks for the zstd-compressed copy. */
    public static String getFlagUrl(boolean zstd) {
        return getFlagBaseUrl() + FLAG_PATH + (zstd ? "?encoding=zstd" : "");
    }

    /** Keeps the telemetry session the app's start made (telemetry.TelemetryFactory). */
    public static void setTelemetry(Context context, String telemetry) {
        getPreferences(context).edit().putString(KEY_TELEMETRY, telemetry).apply();
    }
}
