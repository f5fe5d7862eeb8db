/* Stand-in engine (see stub.h): com.fenrotor.universalapp.logging.LoggingProtocol. */
#include "stub.h"
#include <stdlib.h>

#define LOGGING(name) Java_com_fenrotor_universalapp_logging_LoggingProtocol_##name

static void received(JNIEnv *env, const char *kind, jstring name, const char *suffix, long long value) {
    char *n = stub_cstr(env, name);
    if (suffix) stub_log(env, "%s %s = %lld", kind, n ? n : "null", value);
    else stub_log(env, "%s %s", kind, n ? n : "null");
    free(n);
}

JNIEXPORT void JNICALL LOGGING(nativeLogEvent)(JNIEnv *env, jclass cls, jstring name) {
    received(env, "logEvent", name, NULL, 0);
}

JNIEXPORT void JNICALL LOGGING(nativeLogCounter)(JNIEnv *env, jclass cls, jstring name) {
    received(env, "logCounter", name, NULL, 0);
}

JNIEXPORT void JNICALL LOGGING(nativeLogValue)(JNIEnv *env, jclass cls, jstring name, jlong value) {
    received(env, "logValue", name, "", value);
}

JNIEXPORT void JNICALL LOGGING(nativeLogTimestamp)(JNIEnv *env, jclass cls, jstring name, jlong ms) {
    received(env, "logTimestamp", name, "", ms);
}
