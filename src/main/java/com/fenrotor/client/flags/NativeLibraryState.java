package com.fenrotor.client.flags;

import com.fenrotor.gloop.Loader;

/**
 * Whether the engine's native library is loaded in this process.
 */
public final class NativeLibraryState {
    private NativeLibraryState() {}

    public static boolean isNativeLibLoaded() {
        return Loader.get().isLoaded();
    }
}
