/*
 * Static holder for the one Implementation that getLocale calls go to; setImplementation may
 * replace it, and null makes later answers null.
 */
package com.fenrotor.engine.jni.locale;

/**
 * The engine's locale queries, answered by the implementation the app sets.
 */
public final class NativeLocaleJavaInterface {
    /** The app's side of the engine's locale queries. */
    public interface Implementation {
        /** The BCP 47 tag of the locale the app runs in. */
        String getLocale();
    }

    private static volatile Implementation implementation;

    private NativeLocaleJavaInterface() {}

    public static void setImplementation(Implementation impl) {
        implementation = impl;
    }

    /** Called by the engine; null before the app set an implementation. */
    public static String getLocale() {
        // One read of the volatile field lets the null check and the call use the same
        // implementation while another thread swaps it.
        Implementation impl = implementation;
        return impl == null ? null : impl.getLocale();
    }
}
