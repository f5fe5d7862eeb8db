package com.fenrotor.client.startup;

import android.content.Context;
import android.os.SystemClock;

import app.flags.FeatureFlags;
import app.startup.AppStartupTaskManager;
import app.startup.NativeLib;

import com.fenrotor.gloop.Loader;
import com.fenrotor.universalapp.logging.LoggingProtocol;
import com.github.luben.zstd.util.Native;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import logging.Logger;

import org.json.JSONObject;

/**
 * The app's start-up steps around the engine: native libraries, flags and the pending launch.
 */
public final class StartupHelper {
    private static final String TAG = "StartupHelper";
    private static final AtomicBoolean started = new AtomicBoolean();
    /** When runStartup began the launch that flushPendingLaunch reports; -1 once reported. */
    private static final AtomicLong pendingLaunchSince = new AtomicLong(-1);
    private static volatile JSONObject loadedFlags;
    private static volatile boolean engineFlagsLoaded;

    private StartupHelper() {}

    /**
     * Starts the app's start-up tasks, once per process: each runs off the main thread
     * (AppStartupTaskManager).
     */
    public static void runStartup(Context context) {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        pendingLaunchSince.set(SystemClock.elapsedRealtime());
        AppStartupTaskManager tasks = AppStartupTaskManager.getInstance();
        tasks.setApplicationContext(context);
        tasks.preloadNativeLibs();
        tasks.initializeNetworking();
        tasks.prewarmDns();
        tasks.scheduleZstdDictionaryPreload();
        tasks.markStartupComplete();
    }

    /** Loads the engine (through its Loader) and zstd, and reports each outcome. */
    public static void preloadNativeLibs() {
        AppStartupTaskManager tasks = AppStartupTaskManager.getInstance();
        tasks.setLibLoaded(NativeLib.ENGINE, load(NativeLib.ENGINE, () -> Loader.get().load()));
        tasks.setLibLoaded(NativeLib.ZSTD, load(NativeLib.ZSTD, Native::load));
    }

    private static boolean load(NativeLib lib, Runnable loader) {
        try {
            loader.run();
            return true;
        } catch (LinkageError | RuntimeException e) {
            Logger.error(TAG, "Could not load native lib " + lib + ": " + e, e);
            return false;
        }
    }

    /** Takes the flags the engine fetched (the client settings JSON) and queues them for the cache. */
    public static void loadFlags(String flagsText, Context context) {
        JSONObject settings = ClientSettingsRequest.ClientSettings.parseApplicationSettings(flagsText);
        if (settings == null) {
            Logger.warn(TAG, "The engine's flags hold no applicationSettings");
            return;
        }
        loadedFlags = settings;
        FlagCacheUtils.queueVersionBWrite(flagsText);
    }

    /** Puts the loaded flags into FeatureFlags. */
    public static void applyFlags(Context context) {
        JSONObject settings = loadedFlags;
        loadedFlags = null;
        if (settings != null) {
            FeatureFlags.get().load(settings, false);
        }
        engineFlagsLoaded = true;
    }

    /** Runs what waits for the applied flags. */
    public static void onFlagsApplied(Context context) {
        LoggingProtocol.logTimestamp("flags_applied", SystemClock.elapsedRealtime());
    }

    /** True once the engine has loaded its flags in this process. */
    public static boolean engineFlagsLoaded() {
        return engineFlagsLoaded;
    }

    /** Reports the launch that runStartup began as complete; later calls find nothing pending. */
    public static void flushPendingLaunch() {
        long since = pendingLaunchSince.getAndSet(-1);
        if (since >= 0) {
            LoggingProtocol.logTimestamp("app_launch_begin", since);
            LoggingProtocol.logTimestamp("app_launch_end", SystemClock.elapsedRealtime());
        }
        LaunchState.onLaunchFlushed();
    }
}
