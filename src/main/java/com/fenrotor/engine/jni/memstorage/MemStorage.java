/*
 * Static-only bridge: the private constructor blocks instances and fire runs entirely in the
 * native library.
 */
package com.fenrotor.engine.jni.memstorage;

/**
 * The engine's in-memory store shared with its scripts: fire sets a key and raises its change
 * event there. The engine library must be loaded (com.fenrotor.gloop.Loader).
 */
public final class MemStorage {
    private MemStorage() {}

    public static native void fire(String key, String value);
}
