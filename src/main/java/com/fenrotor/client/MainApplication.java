/*
 * The static appContext is set in onCreate, so getAppContext returns null before that. onCreate
 * then runs the start steps in order on the main thread: cached flags, wiring, start-up tasks,
 * telemetry, flag-fetch scheduling, Firebase and finally TalnoVik, which therefore starts with
 * Firebase already initialized.
 */
package com.fenrotor.client;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import app.startup.AppInitializer;
import app.talnovik.TalnoVik;

import com.google.firebase.FirebaseApp;

import com.fenrotor.client.scheduledwork.FlagFetchWorker;
import com.fenrotor.client.startup.FlagCacheUtils;
import com.fenrotor.client.startup.StartupHelper;

/**
 * The app's Application: keeps the application context for code that runs without one, and runs
 * the app's start. It also gives WorkManager its configuration, so WorkManager starts on first use.
 */
public class MainApplication extends Application implements Configuration.Provider {
    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Volatile, so other threads read the context once it is set here.
        appContext = getApplicationContext();
        // The last session's flags, until the engine's replace them.
        FlagCacheUtils.loadCachedFlags(this);
        // Wiring first; the start-up tasks then run off the main thread.
        AppInitializer.initialize(this);
        StartupHelper.runStartup(this);
        AppInitializer.startTelemetry(this);
        FlagFetchWorker.schedule(this);
        FirebaseApp.initializeApp(this);
        TalnoVik.onAppStart(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Plain defaults; WorkManager reads them the first time it is used.
        return new Configuration.Builder().build();
    }
}
