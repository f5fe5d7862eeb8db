package com.fenrotor.engine.jni;

/**
 * The app bridge's switches in the engine. The engine library must be loaded
 * (com.fenrotor.gloop.Loader).
 */
public final class NativeAppBridgeInterface {
    private NativeAppBridgeInterface() {}

    public static native void setEnableConnectivityV2ForAndroid(boolean enabled);
}
