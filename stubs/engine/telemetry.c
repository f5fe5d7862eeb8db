/* Stand-in engine (see stub.h): the telemetry bindings (telemetrycore.TelemetryEvents) and
 * com.fenrotor.universalapp.logging.LoggingProtocol.logTelemetryEvent. Each report is logged with
 * what it carries (its config and data, as their toString()). */
#include "stub.h"
#include <stdlib.h>

static char *describe(JNIEnv *env, jobject obj) {
    if (obj == NULL) return NULL;
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID to_string = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, obj, to_string);
    char *copy = stub_cstr(env, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, object);
    return copy;
}

static void received(JNIEnv *env, const char *call, jobject first, jobject second) {
    char *a = describe(env, first), *b = describe(env, second);
    stub_log(env, "%s %s%s%s", call, a ? a : "null", second ? " " : "", b ? b : "");
    free(a);
    free(b);
}

JNIEXPORT void JNICALL Java_telemetrycore_TelemetryEvents_nativeIncrementCounter(JNIEnv *env, jclass cls,
        jobject config, jobject data) {
    received(env, "incrementCounter", config, data);
}

JNIEXPORT void JNICALL Java_telemetrycore_TelemetryEvents_nativeLogEvent(JNIEnv *env, jclass cls,
        jobject config, jobject data) {
    received(env, "logEvent", config, data);
}

JNIEXPORT void JNICALL Java_com_fenrotor_universalapp_logging_LoggingProtocol_nativeLogTelemetryEvent(JNIEnv *env,
        jclass cls, jobject event) {
    received(env, "logTelemetryEvent", event, NULL);
}
