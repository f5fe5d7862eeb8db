package com.fenrotor.engine.jni;

import com.fenrotor.engine.jni.model.ApplicationExitInfoCpp;

import java.util.List;

/**
 * The app's calls into the engine's game loop: input, events, display, web view and login state.
 * The engine library must be loaded (com.fenrotor.gloop.Loader).
 */
public final class NativeGLInterface {
    private NativeGLInterface() {}

    public static native void nativeHandleBackPressed();

    public static native void nativeBroadcastEventWithNamespace(String eventName, String namespace, String detail);

    /** The exit records of this app's previous processes (model.ApplicationExitInfoCpp). */
    public static native void nativeSetAppPreviousExitReasons(List<ApplicationExitInfoCpp> exitReasons);

    public static native void screenTimeStartByGuac();

    public static native void screenTimeStop();

    public static native void nativePassCurrentDisplayRefreshRate(float refreshRate);

    public static native void nativePassSupportedRefreshRates(float[] refreshRates);

    public static native void setWebviewUserAgent(String userAgent);

    public static native void setMobileAdvertisingId(String advertisingId);

    public static native void nativeAppBridgeV2UserDidLogout();
}
