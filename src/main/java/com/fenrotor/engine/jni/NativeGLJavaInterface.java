package com.fenrotor.engine.jni;

/**
 * What the engine asks of the app: the engine calls the static request methods, and each runs the
 * getter the app set, which answers through NativeGLInterface. Without a getter a request does
 * nothing.
 */
public final class NativeGLJavaInterface {
    /** Answers with NativeGLInterface.setWebviewUserAgent. */
    public interface WebViewUserAgentGetter {
        void getWebViewUserAgent();
    }

    /** Answers with NativeGLInterface.setMobileAdvertisingId. */
    public interface MobileAdvertisingIdGetter {
        void getMobileAdvertisingId();
    }

    private static volatile WebViewUserAgentGetter webViewUserAgentGetter;
    private static volatile MobileAdvertisingIdGetter mobileAdvertisingIdGetter;

    private NativeGLJavaInterface() {}

    public static void setWebviewUserAgentGetter(WebViewUserAgentGetter getter) {
        webViewUserAgentGetter = getter;
    }

    public static void setMobileAdvertisingIdGetter(MobileAdvertisingIdGetter getter) {
        mobileAdvertisingIdGetter = getter;
    }

    /** Called by the engine. */
    public static void requestWebviewUserAgent() {
        WebViewUserAgentGetter getter = webViewUserAgentGetter;
        if (getter != null) {
            getter.getWebViewUserAgent();
        }
    }

    /** Called by the engine. */
    public static void requestMobileAdvertisingId() {
        MobileAdvertisingIdGetter getter = mobileAdvertisingIdGetter;
        if (getter != null) {
            getter.getMobileAdvertisingId();
        }
    }
}
