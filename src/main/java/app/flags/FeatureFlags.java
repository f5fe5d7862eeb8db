/*
 * Holds Flags in one concurrent map keyed by settings name, filled by load and emptied by clear,
 * and serves them through FlagMap and typed getters. getBoolean yields a value only for a
 * BooleanFlag, getString yields one for any flag, and getInt and getLong parse the trimmed string
 * form; each falls back to the caller's default. The named accessors fix a name and a default for
 * each flag, so a key renamed in the settings silently reads as the default.
 */
package app.flags;

import com.fenrotor.client.flags.Flag;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's feature flags: a store of Flags by name, filled from the client settings'
 * applicationSettings, with a named accessor for each flag the app reads. A flag that the
 * settings do not name, or give in another type, reads as its accessor's default.
 */
public final class FeatureFlags implements FlagMap {
    /**
     * One instance per process; get and getInstance return the same object.
     */
    private static final FeatureFlags INSTANCE = new FeatureFlags();

    /**
     * ConcurrentHashMap lets load run on one thread while accessors read on others. It refuses
     * null keys and values.
     */
    private final Map<String, Flag> flags = new ConcurrentHashMap<>();

    private FeatureFlags() {}

    public static FeatureFlags get() {
        return INSTANCE;
    }

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    /** Adds or replaces one flag per key of the settings; values are kept as strings. */
    public void load(JSONObject applicationSettings, boolean cached) {
        // Loading merges: keys missing from this settings object keep the flags from earlier loads
        // until clear runs.
        Iterator<String> keys = applicationSettings.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // optString gives the value's string form, so a JSON true or 42 is kept as the text
            // true or 42. The cached argument is passed on to each Flag unchanged.
            flags.put(name, Flag.of(name, applicationSettings.optString(name), cached));
        }
    }

    /** Drops every flag, so each accessor reads its default again. */
    public void clear() {
        flags.clear();
    }

    @Override
    public Flag getFlag(String name) {
        // A null name returns null here instead of reaching the map, which would reject it.
        return name == null ? null : flags.get(name);
    }

    @Override
    public Set<Map.Entry<String, Flag>> getEntries() {
        // The view is live, so later loads and clears show through it. Iterating it does not fail
        // when the map changes at the same time.
        return Collections.unmodifiableSet(flags.entrySet());
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        Flag flag = flags.get(name);
        // Any flag that is not a BooleanFlag gives the default, whatever its text, just as an
        // absent flag does.
        return flag instanceof Flag.BooleanFlag ? ((Flag.BooleanFlag) flag).valueOf() : defaultValue;
    }

    public String getString(String name, String defaultValue) {
        Flag flag = flags.get(name);
        // An absent flag gives the default; a present flag gives its value, whatever its kind.
        return flag == null ? defaultValue : flag.getValue();
    }

    public int getInt(String name, int defaultValue) {
        try {
            // In the absent case, the default is turned into text and parsed back. Examples: a
            // stored " 42 " trims to 42; 4.5 or abc throw and give the default; 3000000000 exceeds
            // the int range and also gives the default.
            return Integer.parseInt(getString(name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String name, long defaultValue) {
        try {
            // Works like getInt over the long range, so 3000000000 parses here.
            return Long.parseLong(getString(name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Every boolean accessor below reads the exact, case-sensitive name shown and defaults to
     * false. A flag therefore stays off until the settings deliver it as a BooleanFlag.
     */
    public boolean isGameActivityFeaturesEnabled() {
        return getBoolean("GameActivityFeaturesEnabled", false);
    }

    public boolean isStartupTelemetryEnabled() {
        return getBoolean("StartupTelemetryEnabled", false);
    }

    public boolean isPlatformEmergencyEnabled() {
        return getBoolean("PlatformEmergencyEnabled", false);
    }

    public boolean isVersionBCacheEnabled() {
        return getBoolean("VersionBCacheEnabled", false);
    }

    public boolean isLaunchInfoForEngineEnabled() {
        return getBoolean("LaunchInfoForEngineEnabled", false);
    }

    public boolean isTelemetryFlushEnabled() {
        return getBoolean("TelemetryFlushEnabled", false);
    }

    public boolean isTelemetryFlushOnStopEnabled() {
        return getBoolean("TelemetryFlushOnStopEnabled", false);
    }

    public boolean isDiagnosticsCollectionEnabled() {
        return getBoolean("DiagnosticsCollectionEnabled", false);
    }

    public boolean isActivityResultRelayEnabled() {
        return getBoolean("ActivityResultRelayEnabled", false);
    }

    public boolean isSecureWindowBeforeLoginEnabled() {
        return getBoolean("SecureWindowBeforeLoginEnabled", false);
    }

    public boolean isAttributionTrackingEnabled() {
        return getBoolean("AttributionTrackingEnabled", false);
    }

    public boolean isAppUsageTrackingEnabled() {
        return getBoolean("AppUsageTrackingEnabled", false);
    }

    public boolean isAppUsageTrackingV2Enabled() {
        return getBoolean("AppUsageTrackingV2Enabled", false);
    }

    public boolean isGameUiObserverEnabled() {
        return getBoolean("GameUiObserverEnabled", false);
    }

    public boolean isDeviceDisplayHandlerEnabled() {
        return getBoolean("DeviceDisplayHandlerEnabled", false);
    }

    public boolean isDisplayInfoProtocolEnabled() {
        return getBoolean("DisplayInfoProtocolEnabled", false);
    }

    public boolean isExternalIdentityEnabled() {
        return getBoolean("ExternalIdentityEnabled", false);
    }

    public boolean isAppBridgeV2Enabled() {
        return getBoolean("AppBridgeV2Enabled", false);
    }

    public boolean isAppSuspendReportingEnabled() {
        return getBoolean("AppSuspendReportingEnabled", false);
    }

    public boolean isCookieSyncEnabled() {
        return getBoolean("CookieSyncEnabled", false);
    }

    public boolean isThemeChangeHandlerEnabled() {
        return getBoolean("ThemeChangeHandlerEnabled", false);
    }

    public boolean isDarkModeSyncEnabled() {
        return getBoolean("DarkModeSyncEnabled", false);
    }

    public boolean isAppRatingPromptEnabled() {
        return getBoolean("AppRatingPromptEnabled", false);
    }

    public boolean isPinShortcutEnabled() {
        return getBoolean("PinShortcutEnabled", false);
    }

    public boolean isRecentlyPlayedWidgetEnabled() {
        return getBoolean("RecentlyPlayedWidgetEnabled", false);
    }

    public boolean isConnectivityV2Enabled() {
        return getBoolean("ConnectivityV2Enabled", false);
    }

    public boolean isFmodInitLoggingEnabled() {
        return getBoolean("FmodInitLoggingEnabled", false);
    }

    public boolean isExternalStorageDirectoryEnabled() {
        return getBoolean("ExternalStorageDirectoryEnabled", false);
    }

    public boolean isShellFlagsSyncEnabled() {
        return getBoolean("ShellFlagsSyncEnabled", false);
    }

    public boolean isCustomWebViewUserAgentEnabled() {
        return getBoolean("CustomWebViewUserAgentEnabled", false);
    }

    public boolean isExperienceStartLoggingEnabled() {
        return getBoolean("ExperienceStartLoggingEnabled", false);
    }

    public boolean isGameStreamingStatusEnabled() {
        return getBoolean("GameStreamingStatusEnabled", false);
    }

    public boolean isHomeScreenTracingEnabled() {
        return getBoolean("HomeScreenTracingEnabled", false);
    }

    public boolean isDeferredModuleLoadingEnabled() {
        return getBoolean("DeferredModuleLoadingEnabled", false);
    }

    public boolean isRetryDialogTelemetryEnabled() {
        return getBoolean("RetryDialogTelemetryEnabled", false);
    }

    public boolean isScreenTimeEnabled() {
        return getBoolean("ScreenTimeEnabled", false);
    }

    public boolean isSharingFlagEnabled() {
        return getBoolean("SharingFlagEnabled", false);
    }

    public boolean isAttributionFlagEnabled() {
        return getBoolean("AttributionFlagEnabled", false);
    }

    public boolean isBlockAwareEnabled() {
        return getBoolean("BlockAwareEnabled", false);
    }

    public boolean isOptOutStorageEnabled() {
        return getBoolean("OptOutStorageEnabled", false);
    }

    public boolean isBindNetworkEnabled() {
        return getBoolean("BindNetworkEnabled", false);
    }

    public boolean isDevLoggingEnabled() {
        return getBoolean("DevLoggingEnabled", false);
    }

    public boolean isFlagFetchWorkerLoggingEnabled() {
        return getBoolean("FlagFetchWorkerLoggingEnabled", false);
    }

    public boolean isMaxAppVersionCheckEnabled() {
        return getBoolean("MaxAppVersionCheckEnabled", false);
    }

    public boolean isOtaPollingDebugEnabled() {
        return getBoolean("OtaPollingDebugEnabled", false);
    }

    /**
     * The polling switches are read independently and each defaults to off. The interval, flex,
     * retry and inactivity values further down have their own defaults.
     */
    public boolean isOtaPollingEnabled() {
        return getBoolean("OtaPollingEnabled", false);
    }

    public boolean isOtaPollingFlagsFromScheduleEnabled() {
        return getBoolean("OtaPollingFlagsFromScheduleEnabled", false);
    }

    public boolean isOtaPollingUnmeteredOnly() {
        return getBoolean("OtaPollingUnmeteredOnly", false);
    }

    public boolean isPushReceiptReportingEnabled() {
        return getBoolean("PushReceiptReportingEnabled", false);
    }

    public boolean isRetargetConfigUrlEnabled() {
        return getBoolean("RetargetConfigUrlEnabled", false);
    }

    public boolean isSkipFlagFetchWorkerInForegroundEnabled() {
        return getBoolean("SkipFlagFetchWorkerInForegroundEnabled", false);
    }

    public boolean useStartupInitializer() {
        return getBoolean("UseStartupInitializer", false);
    }

    public boolean showGameActivityToast() {
        return getBoolean("ShowGameActivityToast", false);
    }

    public boolean logNativeSettingsTiming() {
        return getBoolean("LogNativeSettingsTiming", false);
    }

    public boolean useVersionBCachePersistentStorage() {
        return getBoolean("UseVersionBCachePersistentStorage", false);
    }

    public boolean updateIntentOnNewIntent() {
        return getBoolean("UpdateIntentOnNewIntent", false);
    }

    /**
     * These three accessors keep their capitalized names; each reads the flag of the same name,
     * with a default of false.
     */
    public boolean EnablePinExperienceV2() {
        return getBoolean("EnablePinExperienceV2", false);
    }

    public boolean EnablePinShortcutLauncherMigration() {
        return getBoolean("EnablePinShortcutLauncherMigration", false);
    }

    public boolean EnablePinShortcutScopeRecreate() {
        return getBoolean("EnablePinShortcutScopeRecreate", false);
    }

    /**
     * Empty when unset; the value is returned as stored, with no splitting or trimming.
     */
    public String PinShortcutSilentManufacturers() {
        return getString("PinShortcutSilentManufacturers", "");
    }

    /**
     * Gives 0 when the flag is absent or not an integer.
     */
    public int getMaxSdkForLowMemoryThresholds() {
        return getInt("MaxSdkForLowMemoryThresholds", 0);
    }

    /**
     * Gives 10 when the flag is absent or not an integer.
     */
    public int getMaxExitReasonCount() {
        return getInt("MaxExitReasonCount", 10);
    }

    /**
     * This sample rate and the next both default to 100 through getInt.
     */
    public int getSkipInferredCrashSampleRate() {
        return getInt("SkipInferredCrashSampleRate", 100);
    }

    public int getSystemThemeClassicIconTelemetrySampleRate() {
        return getInt("SystemThemeClassicIconTelemetrySampleRate", 100);
    }

    public boolean getSystemThemeClassicIconTelemetrySplitCounterAndEvent() {
        return getBoolean("SystemThemeClassicIconTelemetrySplitCounterAndEvent", false);
    }

    /**
     * Read through getLong, so absent or unparsable values give 60; the flex value below gives 15
     * in the same cases.
     */
    public long getOtaPollingIntervalMinutes() {
        return getLong("OtaPollingIntervalMinutes", 60L);
    }

    public long getOtaPollingFlexMinutes() {
        return getLong("OtaPollingFlexMinutes", 15L);
    }

    /**
     * The retry count and the inactivity count both default to 3.
     */
    public int getOtaPollingMaxRetryAttempts() {
        return getInt("OtaPollingMaxRetryAttempts", 3);
    }

    public int getOtaPollingInactivityDays() {
        return getInt("OtaPollingInactivityDays", 3);
    }

    /**
     * The upload URL and token default to empty strings, so an empty result means the settings
     * supplied none or supplied an empty one.
     */
    public String getUploadUrl() {
        return getString("UploadUrl", "");
    }

    public String getUploadToken() {
        return getString("UploadToken", "");
    }

    /**
     * Gives 5000 when the flag is absent or not an integer.
     */
    public int getAnrMaximumTimeout() {
        return getInt("AnrMaximumTimeout", 5000);
    }

    /**
     * Both upload percentages read 0 until the settings carry an integer for them.
     */
    public int getJavaCrashUploadPercentage() {
        return getInt("JavaCrashUploadPercentage", 0);
    }

    public int getJavaAnrUploadPercentage() {
        return getInt("JavaAnrUploadPercentage", 0);
    }
}
