package com.fenrotor.engine.jni;

import com.fenrotor.engine.jni.model.DeviceParams;

/**
 * The engine's settings calls. The engine library must be loaded (com.fenrotor.gloop.Loader).
 */
public final class NativeSettingsInterface {
    private NativeSettingsInterface() {}

    public static native String nativeGetDevRpcConfiguration();

    public static native boolean nativeIsDevRpcEnabled();

    public static native void nativeConfigureDevRpc(String url, String ipPortOverride);

    /** 1 = ARM32, 2 = ARM64, 3 = X86_64, 0 = unknown. */
    public static native int getRunningArchitecture();

    public static native void nativeSetDeviceInfo(DeviceParams deviceParams);

    /** The path of the app's settings file, for the engine to read. */
    public static native void nativeSetPreferencesFile(String path);

    /** The app's external files directory; null when there is none. */
    public static native void nativeSetExternalDirectory(String path);
}
