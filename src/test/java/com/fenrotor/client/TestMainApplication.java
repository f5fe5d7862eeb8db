/*
 * Writes the base domain, flag URL and notifications URL with a synchronous commit before
 * super.onCreate, so the app's own start already reads them; subclasses such as FreshApp run their
 * setup before this.
 */
package com.fenrotor.client;

import app.device.PreferencesHelper;

/**
 * The application Robolectric starts for every test (its "Test" + application-class convention):
 * the app's own start, with its hosts pointed at this machine first, so no test reaches out.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        PreferencesHelper.getPreferences(this).edit()
                .putString(PreferencesHelper.KEY_BASE_DOMAIN, "localhost")
                .putString(PreferencesHelper.KEY_FLAG_BASE_URL, "http://127.0.0.1:9")
                .putString(PreferencesHelper.KEY_NOTIFICATIONS_URL, "http://127.0.0.1:9").commit();
        super.onCreate();
    }
}
