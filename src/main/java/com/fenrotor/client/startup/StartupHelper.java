package com.fenrotor.client.startup;

/**
 * The app's start-up steps around the engine: native libraries, flags and the pending launch.
 */
public final class StartupHelper {
    private static volatile boolean engineFlagsLoaded;

    private StartupHelper() {}

    /** True once the engine has loaded its flags in this process. */
    public static boolean engineFlagsLoaded() {
        return engineFlagsLoaded;
    }
}
