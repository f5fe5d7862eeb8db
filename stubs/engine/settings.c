/* Stand-in engine (see stub.h): com.fenrotor.engine.jni.NativeSettingsInterface. */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>

#define SETTINGS(name) Java_com_fenrotor_engine_jni_NativeSettingsInterface_##name

JNIEXPORT jstring JNICALL SETTINGS(nativeGetDevRpcConfiguration)(JNIEnv *env, jclass cls) {
    return stub_jstr(env, stub_get("devRpcConfiguration"));
}

/* setting engine.devRpcEnabled (default false, as in a release engine) */
JNIEXPORT jboolean JNICALL SETTINGS(nativeIsDevRpcEnabled)(JNIEnv *env, jclass cls) {
    return stub_setting_bool(env, "devRpcEnabled", 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL SETTINGS(nativeConfigureDevRpc)(JNIEnv *env, jclass cls, jstring url, jstring ipPort) {
    char *u = stub_cstr(env, url), *p = stub_cstr(env, ipPort);
    char config[1024];
    snprintf(config, sizeof config, "url=%s;ipPortOverride=%s", u ? u : "", p ? p : "");
    stub_set("devRpcConfiguration", config);
    stub_log(env, "nativeConfigureDevRpc(%s, %s)", u ? u : "null", p ? p : "null");
    free(u);
    free(p);
}

JNIEXPORT jint JNICALL SETTINGS(getRunningArchitecture)(JNIEnv *env, jclass cls) {
#if defined(__aarch64__)
    return 2;
#elif defined(__x86_64__)
    return 3;
#elif defined(__arm__)
    return 1;
#else
    return 0;
#endif
}
