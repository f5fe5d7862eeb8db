/*
 * Reads and writes two private SharedPreferences files: the settings file, which the engine
 * shares, and a separate key-value file. Host getters return the stored string when there is one
 * and otherwise build a default from the base domain, so changing only the base domain moves every
 * unstored host with it. applySettings writes the resolved hosts back, and the two cookie methods
 * copy cookies between the WebView CookieManager and keys in the settings file. The static getters
 * go through settings(), which uses the application context, so callers pass no context.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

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
    public static final String KEY_AVATAR_URL = "avatar_url";
    public static final String KEY_WEBSITE_URL = "website_url";
    public static final String KEY_EVENT_STREAM_URL = "event_stream_url";
    /** The web's cookies for the base URL, as a Cookie header, written for the engine to read. */
    public static final String KEY_WEB_COOKIES = "web_cookies";
    /** The engine's cookies, as a Cookie header, which the engine writes into the settings file. */
    public static final String KEY_ENGINE_COOKIES = "engine_cookies";

    /** The engine's browser tracker id, as the engine last reported it (0 before that). */
    public static long browserTrackerId;
    public static final String KEY_ENVIRONMENT = "environment";
    public static final String KEY_PLAYER_HOST = "player_host";
    public static final String KEY_ALTERNATE_HOST = "alternate_host";
    public static final String KEY_FLAG_BASE_URL = "flag_base_url";
    public static final String KEY_TELEMETRY = "telemetry";
    public static final String KEY_APP_DOMAIN = "app_domain";
    public static final String KEY_NOTIFICATIONS_URL = "notifications_url";
    /** This device's id (its Android ID), set by the app's wiring (AppInitializer); push receipts carry it. */
    public static String mDeviceId;
    /** The client settings path under the flag base URL. */
    public static final String FLAG_PATH = "/v1/settings/application";

    /**
     * MODE_PRIVATE keeps the file to this app. Within a process, the same name returns the same
     * preferences instance.
     */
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

    /** Reads the settings file now (it is read once per process), so later reads do not wait on it. */
    public static void loadNativeSettings() {
        // The returned map is discarded; the call only makes this thread wait until the file's
        // load has finished.
        settings().getAll();
    }

    public static boolean isFullVRExperience() {
        return settings().getBoolean("full_vr_experience", false);
    }

    public static boolean isOrientationLocked() {
        return settings().getBoolean("orientation_locked", false);
    }

    public static boolean allowsAnyOrientation() {
        return settings().getBoolean("any_orientation", false);
    }

    public static boolean isPortraitMode() {
        return settings().getBoolean("portrait_mode", false);
    }

    /** The parameter of an automated test run, empty for a user's run. */
    public static String getAutoTestParam() {
        // Because the default is empty, a stored empty value and an absent one look the same to
        // callers.
        return settings().getString("auto_test_param", "");
    }

    public static boolean isGlobalOverlayEnabled() {
        return settings().getBoolean("global_overlay", false);
    }

    public static boolean isVREnabled() {
        return settings().getBoolean("vr_enabled", false);
    }

    public static boolean isMouseCaptureForced() {
        return settings().getBoolean("force_mouse_capture", false);
    }

    /**
     * This setting and hideSystemBarsInLandscape default to true, unlike the other boolean
     * settings here.
     */
    public static boolean shouldForwardConfigurationChanges() {
        return settings().getBoolean("forward_configuration_changes", true);
    }

    public static boolean hideSystemBarsInLandscape() {
        return settings().getBoolean("hide_system_bars_in_landscape", true);
    }

    public static boolean isForceUpgradeEnabled() {
        return settings().getBoolean("force_upgrade", false);
    }

    /** The key the upgrade check knows this build by: the stored one, else the app's version name. */
    public static String getAppUpgradeKey() {
        // A stored key is returned even when it is empty. Only an absent key falls back to the
        // version name, and a null version falls back to the empty string.
        String key = settings().getString("app_upgrade_key", null);
        if (key != null) {
            return key;
        }
        String version = getAppVersion();
        return version == null ? "" : version;
    }

    /** The app's version name from its package info, or null when it cannot be read. */
    public static String getAppVersion() {
        Context context = MainApplication.getAppContext();
        try {
            // Flags 0 asks for the basic package info. versionName can itself be null, which is
            // passed through.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The website's address: the stored one, else https:// on the base domain. */
    public static String getWebsiteUrl() {
        return settings().getString(KEY_WEBSITE_URL, "https://" + getBaseDomain());
    }

    /** Where the event uploader posts the event stream. */
    public static String getEventStreamUrl() {
        return settings().getString(KEY_EVENT_STREAM_URL, "https://events." + getBaseDomain() + "/v1/events");
    }

    /**
     * Writes the hosts the app resolved (stored or default) into the settings file, which the
     * engine reads on its own and cannot work out defaults for.
     */
    public static void applySettings() {
        // Each getter runs before the edit is written, so defaults are resolved from what is
        // stored now. commit writes synchronously, so the engine finds the values once this method
        // returns, and later reads here see them as stored values.
        settings().edit()
                .putString(KEY_BASE_DOMAIN, getBaseDomain())
                .putString(KEY_BASE_URL, getBaseUrl())
                .putString(KEY_WEBSITE_URL, getWebsiteUrl())
                .commit();
    }

    /** Web to engine: the web's cookies for the base URL go into the settings the engine reads. */
    public static void syncWebCookies() {
        String cookies = CookieManager.getInstance().getCookie(getBaseUrl());
        // A null cookie string is stored as empty text. apply writes asynchronously.
        settings().edit().putString(KEY_WEB_COOKIES, cookies == null ? "" : cookies).apply();
    }

    /** Engine to web: each cookie the engine wrote into the settings is set for the base URL. */
    public static void syncEngineCookies() {
        CookieManager manager = CookieManager.getInstance();
        // Example: the engine cookies a=1; b=2; split into a=1, " b=2" and an empty piece, so a=1
        // and b=2 are set and the empty piece is skipped. An absent key yields one empty piece and
        // sets nothing.
        for (String cookie : settings().getString(KEY_ENGINE_COOKIES, "").split(";")) {
            if (!cookie.trim().isEmpty()) {
                manager.setCookie(getBaseUrl(), cookie.trim());
            }
        }
        // flush persists the new cookies to storage now instead of leaving the timing to
        // CookieManager.
        manager.flush();
    }

    /** Where users' avatar images are fetched from, by user id (AvatarLoader). */
    public static String getAvatarUrl() {
        return settings().getString(KEY_AVATAR_URL, "https://thumbnails." + getBaseDomain() + "/avatar");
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
        // Null rather than a built default tells callers that no API host was stored.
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

    /** The domain of the app's own links (notification actions may call only URLs on it): the stored one, else the base domain. */
    public static String getAppDomain() {
        return settings().getString(KEY_APP_DOMAIN, getBaseDomain());
    }

    /** The notifications server (push receipts, OS search index). */
    public static String getNotificationsUrl() {
        return settings().getString(KEY_NOTIFICATIONS_URL, "https://notifications." + getBaseDomain());
    }

    /** Keeps the telemetry session the app's start made (telemetry.TelemetryFactory). */
    public static void setTelemetry(Context context, String telemetry) {
        // Written through the given context with apply, so the write lands asynchronously.
        getPreferences(context).edit().putString(KEY_TELEMETRY, telemetry).apply();
    }
}
