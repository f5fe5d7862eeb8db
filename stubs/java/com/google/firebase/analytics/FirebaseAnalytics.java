/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). The served SDK (24.0.0)
 * loads its measurement module from Google Play services, which is not here ("Data collection
 * startup failed"), so it cannot run under Robolectric. This stand-in has the members the app calls
 * and writes each setting it is given to the log under the tag "FirebaseAnalytics"; it collects
 * and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * The real SDK persists this setting across app sessions; this stub keeps nothing, so no later
     * call can see the value.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        Log.i(TAG, "setConsent " + new EnumMap<>(consentSettings));
    }
}
