/*
 * setPlatformImpl sends the platform object to native code and wraps the returned handle in a
 * CppProxy, whose every method forwards its arguments with that handle to a matching native
 * function. The proxy class is private, so callers only ever hold the abstract type.
 */
package com.fenrotor.protocols.callingplatforminterface.generated;

/**
 * The engine's calling core, reached from the platform. setPlatformImpl hands the engine the
 * platform side and returns the core's listener; its calls go to the engine library.
 */
public abstract class ICallingCoreListener {
    public abstract void receiveIncomingCall(String payload);

    public abstract void answerIncomingCall(String callId);

    public abstract void endCall(String callId, String reason);

    /**
     * Each call returns a new proxy around whatever handle the native side returns for that call.
     */
    public static ICallingCoreListener setPlatformImpl(IPlatformCalling platformImpl) {
        return new CppProxy(nativeSetPlatformImpl(platformImpl));
    }

    private static native long nativeSetPlatformImpl(IPlatformCalling platformImpl);

    private static final class CppProxy extends ICallingCoreListener {
        /**
         * Opaque handle from nativeSetPlatformImpl, passed back unchanged on every native call and
         * never read in Java.
         */
        private final long nativeRef;

        CppProxy(long nativeRef) {
            this.nativeRef = nativeRef;
        }

        @Override
        public void receiveIncomingCall(String payload) {
            nativeReceiveIncomingCall(nativeRef, payload);
        }

        @Override
        public void answerIncomingCall(String callId) {
            nativeAnswerIncomingCall(nativeRef, callId);
        }

        @Override
        public void endCall(String callId, String reason) {
            nativeEndCall(nativeRef, callId, reason);
        }

        private static native void nativeReceiveIncomingCall(long nativeRef, String payload);

        private static native void nativeAnswerIncomingCall(long nativeRef, String callId);

        private static native void nativeEndCall(long nativeRef, String callId, String reason);
    }
}
