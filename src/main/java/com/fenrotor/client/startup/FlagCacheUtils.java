package com.fenrotor.client.startup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import app.device.PreferencesHelper;
import app.flags.FeatureFlags;

import com.fenrotor.universalapp.logging.LoggingProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The flag cache: the last client settings fetched, kept in the key-value store with the channel
 * (the settings URL) they came from, so the next start can use them ("version B" cache). Also
 * holds the cache's and the retry dialog's telemetry until the home page flushes it.
 */
public final class FlagCacheUtils {
    static final String KEY_SETTINGS = "flag_cache_settings";
    static final String KEY_CHANNEL = "flag_cache_channel";

    /** Why the version B cache cannot be used; getLabel() names it in telemetry. */
    public enum Miss {
        EMPTY("empty"),
        CHANNEL("channel");

        private final String label;

        Miss(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /** The outcome of one scheduled fetch. */
    public static final class FetchResult {
        private final JSONObject flags;
        private final String error;
        private final boolean retryable;

        FetchResult(JSONObject flags, String error, boolean retryable) {
            this.flags = flags;
            this.error = error;
            this.retryable = retryable;
        }

        public boolean isSuccess() {
            return flags != null;
        }

        /** The fetched applicationSettings, or null when the fetch failed. */
        public JSONObject getFlags() {
            return flags;
        }

        public String getError() {
            return error;
        }

        public boolean isRetryable() {
            return retryable;
        }
    }

    private static String pendingVersionBWrite;
    private static final List<String> pendingVersionBTelemetry = new ArrayList<>();
    private static int retryDialogs;

    private FlagCacheUtils() {}

    /**
     * Blocking: fetches the client settings and caches them. Without applicationSettings the fetch
     * fails; it is worth a retry when nothing came back (a failed request gives empty settings).
     */
    public static FetchResult scheduledFetchFlag(Context context) {
        ClientSettingsRequest.ClientSettings settings = ClientSettingsRequest.getClientSettings(context);
        JSONObject flags = settings.getApplicationSettings();
        if (flags == null) {
            boolean retryable = settings.getSettingsString().isEmpty();
            return new FetchResult(null, retryable ? "no client settings received"
                    : "client settings hold no applicationSettings", retryable);
        }
        write(context, settings.getSettingsString()).commit();
        return new FetchResult(flags, null, false);
    }

    /** Loads the cached settings' applicationSettings as cached flags; none if absent or unparsable. */
    public static void loadCachedFlags(Context context) {
        String settings = PreferencesHelper.getKeyValues(context).getString(KEY_SETTINGS, null);
        JSONObject flags = settings == null ? null : ClientSettingsRequest.ClientSettings.parseApplicationSettings(settings);
        if (flags != null) {
            FeatureFlags.get().load(flags, true);
        }
    }

    /** Null when the cache holds settings of the current channel, else why it cannot be used. */
    @Nullable
    public static Miss getVersionBCacheChannelMiss(Context context) {
        String channel = PreferencesHelper.getKeyValues(context).getString(KEY_CHANNEL, null);
        if (channel == null) {
            return Miss.EMPTY;
        }
        return channel.equals(PreferencesHelper.getFlagUrl(false)) ? null : Miss.CHANNEL;
    }

    /** Keeps the settings the engine loaded this session until flushPendingVersionBWrite. */
    static synchronized void queueVersionBWrite(String settings) {
        pendingVersionBWrite = settings;
    }

    /** Writes the queued settings to the cache and queues the telemetry of what it replaced. */
    public static void flushPendingVersionBWrite(Context context) {
        String settings;
        synchronized (FlagCacheUtils.class) {
            settings = pendingVersionBWrite;
            pendingVersionBWrite = null;
        }
        if (settings == null) {
            return;
        }
        Miss miss = getVersionBCacheChannelMiss(context);
        write(context, settings).apply();
        synchronized (FlagCacheUtils.class) {
            pendingVersionBTelemetry.add(miss == null ? "vb_cache_refreshed" : "vb_cache_filled_" + miss.getLabel());
        }
    }

    public static void flushPendingVersionBTelemetry() {
        List<String> counters;
        synchronized (FlagCacheUtils.class) {
            counters = new ArrayList<>(pendingVersionBTelemetry);
            pendingVersionBTelemetry.clear();
        }
        for (String counter : counters) {
            LoggingProtocol.logCounter(counter);
        }
    }

    /** Counts one retry dialog shown while the app was starting. */
    public static synchronized void recordRetryDialog() {
        retryDialogs++;
    }

    /** Reports how many retry dialogs this start showed, if any. */
    public static void flushRetryDialogTelemetry() {
        int shown;
        synchronized (FlagCacheUtils.class) {
            shown = retryDialogs;
            retryDialogs = 0;
        }
        if (shown > 0) {
            LoggingProtocol.logValue("retry_dialog_count", shown);
        }
    }

    private static SharedPreferences.Editor write(Context context, String settings) {
        return PreferencesHelper.getKeyValues(context).edit()
                .putString(KEY_SETTINGS, settings)
                .putString(KEY_CHANNEL, PreferencesHelper.getFlagUrl(false));
    }
}
