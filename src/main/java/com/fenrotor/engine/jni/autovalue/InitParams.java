/*
 * Collects the engine's start values through a Builder whose setters each store one field and
 * return the same builder for chaining. build wraps that builder itself rather than copying its
 * fields, so the built object and the builder share one set of values, and toString is the only
 * shown code that reads them.
 */
package com.fenrotor.engine.jni.autovalue;

import util.LaunchInfo;

/**
 * The values the engine starts with, built once per activity and handed over with
 * MainGameActivity.nativeAppBridgeSetInitParams.
 */
public final class InitParams {
    /**
     * Fields left unset keep Java defaults, so toString prints null for locale, language,
     * autoTestParam and launchInfo, false for the four flags and 0 for firstForegroundMillis.
     */
    private final Builder values;

    private InitParams(Builder builder) {
        values = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "InitParams{locale=" + values.locale + ", language=" + values.language
                + ", autoTestParam=" + values.autoTestParam
                + ", globalOverlayEnabled=" + values.globalOverlayEnabled + ", vrEnabled=" + values.vrEnabled
                + ", forceMouseCapture=" + values.forceMouseCapture
                + ", fullVRExperience=" + values.fullVRExperience
                + ", firstForegroundMillis=" + values.firstForegroundMillis + ", launchInfo=" + values.launchInfo + "}";
    }

    public static final class Builder {
        private String locale;
        private String language;
        private String autoTestParam;
        private boolean globalOverlayEnabled;
        private boolean vrEnabled;
        private boolean forceMouseCapture;
        private boolean fullVRExperience;
        private long firstForegroundMillis;
        private LaunchInfo launchInfo;

        /**
         * Package-private, so code outside this package gets a builder only through
         * InitParams.builder().
         */
        Builder() {}

        public Builder setLocale(String locale) { this.locale = locale; return this; }

        public Builder setLanguage(String language) { this.language = language; return this; }

        public Builder setAutoTestParam(String autoTestParam) { this.autoTestParam = autoTestParam; return this; }

        public Builder setGlobalOverlayEnabled(boolean enabled) { globalOverlayEnabled = enabled; return this; }

        public Builder setVREnabled(boolean enabled) { vrEnabled = enabled; return this; }

        public Builder setForceMouseCapture(boolean force) { forceMouseCapture = force; return this; }

        public Builder setFullVRExperience(boolean fullVR) { fullVRExperience = fullVR; return this; }

        public Builder setFirstForegroundMillis(long millis) { firstForegroundMillis = millis; return this; }

        public Builder setLaunchInfo(LaunchInfo launchInfo) { this.launchInfo = launchInfo; return this; }

        /**
         * Each call returns a new InitParams, but all of them wrap this same builder.
         */
        public InitParams build() {
            return new InitParams(this);
        }
    }
}
