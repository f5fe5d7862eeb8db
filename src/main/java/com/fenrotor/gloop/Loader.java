/*
 * Process-wide singleton whose load runs System.loadLibrary until it succeeds once; startLib
 * ignores its activity and just loads.
 */
package com.fenrotor.gloop;

import android.app.Activity;

/**
 * Loads the engine's native library once per process; the game activity starts it first thing,
 * because its native settings calls come before the activity's own setup.
 */
public final class Loader {
    public static final String ENGINE_LIBRARY = "engine";

    private static final Loader INSTANCE = new Loader();

    private volatile boolean loaded;

    private Loader() {}

    public static Loader get() {
        return INSTANCE;
    }

    public void startLib(Activity activity) {
        load();
    }

    public synchronized void load() {
        // If loadLibrary throws, loaded stays false, so a later call tries again; isLoaded reads
        // the volatile flag without the lock.
        if (!loaded) {
            System.loadLibrary(ENGINE_LIBRARY);
            loaded = true;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
