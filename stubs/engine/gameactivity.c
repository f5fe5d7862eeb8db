/* Stand-in engine (see stub.h): MainGameActivity's natives and the engine bridge its helper calls
 * (NativeGLInterface, NativeReportingInterface, NativeAppBridgeInterface, MemStorage and the device
 * calls of NativeSettingsInterface). Each call is logged with what it was given. */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ACTIVITY(name) Java_com_fenrotor_client_startup_MainGameActivity_##name
#define GL(name) Java_com_fenrotor_engine_jni_NativeGLInterface_##name
#define REPORTING(name) Java_com_fenrotor_engine_jni_NativeReportingInterface_##name
#define APP_BRIDGE(name) Java_com_fenrotor_engine_jni_NativeAppBridgeInterface_##name
#define SETTINGS(name) Java_com_fenrotor_engine_jni_NativeSettingsInterface_##name

/* logs "call(a)" or "call(a, b)"..., each string argument as given ("null" for null) */
static void log_strings(JNIEnv *env, const char *call, int count, jstring a, jstring b, jstring c) {
    jstring args[3] = { a, b, c };
    char msg[1800];
    int len = snprintf(msg, sizeof msg, "%s(", call);
    for (int i = 0; i < count && len < (int) sizeof msg; i++) {
        char *s = stub_cstr(env, args[i]);
        len += snprintf(msg + len, sizeof msg - len, "%s%s", i ? ", " : "", s ? s : "null");
        free(s);
    }
    stub_log(env, "%s)", msg);
}

static void log_bool(JNIEnv *env, const char *call, jboolean value) {
    stub_log(env, "%s(%s)", call, value ? "true" : "false");
}

JNIEXPORT void JNICALL ACTIVITY(nativeAppBridgeSetInitParams)(JNIEnv *env, jclass cls, jobject params) {
    char *text = NULL;
    if (params != NULL) {
        jclass object = (*env)->FindClass(env, "java/lang/Object");
        jmethodID to_string = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
        jstring s = (jstring) (*env)->CallObjectMethod(env, params, to_string);
        text = stub_cstr(env, s);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, object);
    }
    stub_log(env, "nativeAppBridgeSetInitParams(%s)", text ? text : "null");
    free(text);
}

JNIEXPORT void JNICALL ACTIVITY(nativeEnableVersionBFlagCache)(JNIEnv *env, jclass cls, jboolean persistent) {
    log_bool(env, "nativeEnableVersionBFlagCache", persistent);
}

JNIEXPORT void JNICALL ACTIVITY(nativePreloadFlagOverrides)(JNIEnv *env, jclass cls, jstring overrides) {
    log_strings(env, "nativePreloadFlagOverrides", 1, overrides, NULL, NULL);
}

JNIEXPORT void JNICALL ACTIVITY(nativeRetryInit)(JNIEnv *env, jclass cls) {
    stub_log(env, "nativeRetryInit()");
}

JNIEXPORT void JNICALL ACTIVITY(nativeSetAssetPath)(JNIEnv *env, jclass cls, jstring path) {
    log_strings(env, "nativeSetAssetPath", 1, path, NULL, NULL);
}

JNIEXPORT void JNICALL GL(nativeHandleBackPressed)(JNIEnv *env, jclass cls) {
    stub_log(env, "nativeHandleBackPressed()");
}

JNIEXPORT void JNICALL GL(nativeBroadcastEventWithNamespace)(JNIEnv *env, jclass cls, jstring name, jstring ns, jstring detail) {
    log_strings(env, "nativeBroadcastEventWithNamespace", 3, name, ns, detail);
}

JNIEXPORT void JNICALL GL(nativeSetAppPreviousExitReasons)(JNIEnv *env, jclass cls, jobject reasons) {
    jint count = 0;
    if (reasons != NULL) {
        jclass list = (*env)->FindClass(env, "java/util/List");
        count = (*env)->CallIntMethod(env, reasons, (*env)->GetMethodID(env, list, "size", "()I"));
        (*env)->DeleteLocalRef(env, list);
    }
    stub_log(env, "nativeSetAppPreviousExitReasons(%d records)", (int) count);
}

JNIEXPORT void JNICALL GL(screenTimeStartByGuac)(JNIEnv *env, jclass cls) {
    stub_log(env, "screenTimeStartByGuac()");
}

JNIEXPORT void JNICALL GL(screenTimeStop)(JNIEnv *env, jclass cls) {
    stub_log(env, "screenTimeStop()");
}

JNIEXPORT void JNICALL GL(nativePassCurrentDisplayRefreshRate)(JNIEnv *env, jclass cls, jfloat rate) {
    stub_log(env, "nativePassCurrentDisplayRefreshRate(%.1f)", (double) rate);
}

JNIEXPORT void JNICALL GL(nativePassSupportedRefreshRates)(JNIEnv *env, jclass cls, jfloatArray rates) {
    char msg[512] = "";
    int len = 0;
    jsize n = rates ? (*env)->GetArrayLength(env, rates) : 0;
    for (jsize i = 0; i < n && len < (int) sizeof msg; i++) {
        jfloat rate;
        (*env)->GetFloatArrayRegion(env, rates, i, 1, &rate);
        len += snprintf(msg + len, sizeof msg - len, "%s%.1f", i ? ", " : "", (double) rate);
    }
    stub_log(env, "nativePassSupportedRefreshRates([%s])", msg);
}

JNIEXPORT void JNICALL GL(setWebviewUserAgent)(JNIEnv *env, jclass cls, jstring agent) {
    log_strings(env, "setWebviewUserAgent", 1, agent, NULL, NULL);
}

JNIEXPORT void JNICALL GL(setMobileAdvertisingId)(JNIEnv *env, jclass cls, jstring id) {
    log_strings(env, "setMobileAdvertisingId", 1, id, NULL, NULL);
}

JNIEXPORT void JNICALL GL(nativeAppBridgeV2UserDidLogout)(JNIEnv *env, jclass cls) {
    stub_log(env, "nativeAppBridgeV2UserDidLogout()");
}

JNIEXPORT void JNICALL REPORTING(stopPushNotificationSession)(JNIEnv *env, jclass cls) {
    stub_log(env, "stopPushNotificationSession()");
}

JNIEXPORT void JNICALL REPORTING(setAppSuspended)(JNIEnv *env, jclass cls, jboolean suspended) {
    log_bool(env, "setAppSuspended", suspended);
}

JNIEXPORT void JNICALL APP_BRIDGE(setEnableConnectivityV2ForAndroid)(JNIEnv *env, jclass cls, jboolean enabled) {
    log_bool(env, "setEnableConnectivityV2ForAndroid", enabled);
}

JNIEXPORT void JNICALL Java_com_fenrotor_engine_jni_memstorage_MemStorage_fire(JNIEnv *env, jclass cls, jstring key, jstring value) {
    log_strings(env, "MemStorage.fire", 2, key, value, NULL);
}

JNIEXPORT void JNICALL SETTINGS(nativeSetDeviceInfo)(JNIEnv *env, jclass cls, jobject params) {
    if (params == NULL) {
        stub_log(env, "nativeSetDeviceInfo(null)");
        return;
    }
    jclass c = (*env)->GetObjectClass(env, params);
    stub_log(env, "nativeSetDeviceInfo(memoryClass=%d, largeMemoryClass=%d, isLowRamDevice=%s, "
             "lowMemoryKillerBackgroundAppThreshold=%lld, lowMemoryKillerForegroundAppThreshold=%lld)",
             (int) (*env)->GetIntField(env, params, (*env)->GetFieldID(env, c, "memoryClass", "I")),
             (int) (*env)->GetIntField(env, params, (*env)->GetFieldID(env, c, "largeMemoryClass", "I")),
             (*env)->GetBooleanField(env, params, (*env)->GetFieldID(env, c, "isLowRamDevice", "Z")) ? "true" : "false",
             (long long) (*env)->GetLongField(env, params, (*env)->GetFieldID(env, c, "lowMemoryKillerBackgroundAppThreshold", "J")),
             (long long) (*env)->GetLongField(env, params, (*env)->GetFieldID(env, c, "lowMemoryKillerForegroundAppThreshold", "J")));
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL SETTINGS(nativeSetPreferencesFile)(JNIEnv *env, jclass cls, jstring path) {
    log_strings(env, "nativeSetPreferencesFile", 1, path, NULL, NULL);
}

JNIEXPORT void JNICALL SETTINGS(nativeSetExternalDirectory)(JNIEnv *env, jclass cls, jstring path) {
    log_strings(env, "nativeSetExternalDirectory", 1, path, NULL, NULL);
}
