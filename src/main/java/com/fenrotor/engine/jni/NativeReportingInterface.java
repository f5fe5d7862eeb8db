package com.fenrotor.engine.jni;

/**
 * The app's reports to the engine's reporting: push notification session and app suspension.
 * The engine library must be loaded (com.fenrotor.gloop.Loader).
 */
public final class NativeReportingInterface {
    private NativeReportingInterface() {}

    public static native void stopPushNotificationSession();

    public static native void setAppSuspended(boolean suspended);
}
