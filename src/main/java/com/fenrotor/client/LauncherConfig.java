/*
 * An immutable holder; the constructor's locale, null included, comes back from getLocale
 * unchanged.
 */
package com.fenrotor.client;

/**
 * What a launcher that starts the game for its own users hands in: the locale it runs in.
 */
public class LauncherConfig {
    private final String locale;

    public LauncherConfig(String locale) {
        this.locale = locale;
    }

    /** A BCP 47 tag; null leaves the app's own locale. */
    public String getLocale() {
        return locale;
    }
}
