package com.fenrotor.client;

import android.app.Application;
import android.content.Context;

import app.talnovik.TalnoVik;

/**
 * The app's Application: keeps the application context for code that runs without one.
 */
public class MainApplication extends Application {
    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        TalnoVik.onAppStart(this);
    }
}
