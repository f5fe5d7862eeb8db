/* Stand-in engine (see stub.h): the calling core behind
 * com.fenrotor.protocols.callingplatforminterface.generated.ICallingCoreListener. */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>

#define CORE(name) Java_com_fenrotor_protocols_callingplatforminterface_generated_ICallingCoreListener_##name
#define PROXY(name) Java_com_fenrotor_protocols_callingplatforminterface_generated_ICallingCoreListener_00024CppProxy_##name

/* the platform side the engine was given (it would report call changes to it) */
static jobject platform_impl;

JNIEXPORT jlong JNICALL CORE(nativeSetPlatformImpl)(JNIEnv *env, jclass cls, jobject impl) {
    if (platform_impl != NULL) (*env)->DeleteGlobalRef(env, platform_impl);
    platform_impl = impl ? (*env)->NewGlobalRef(env, impl) : NULL;
    stub_log(env, "calling setPlatformImpl");
    return 1;
}

/* keeps value under "calling.<what>" and logs "calling <what> <value>[ <extra>]" */
static void received(JNIEnv *env, const char *what, jstring value, jstring extra) {
    char key[64];
    char *v = stub_cstr(env, value), *e = stub_cstr(env, extra);
    snprintf(key, sizeof key, "calling.%s", what);
    stub_set(key, v);
    stub_log(env, "calling %s %s%s%s", what, v ? v : "null", e ? " " : "", e ? e : "");
    free(v);
    free(e);
}

JNIEXPORT void JNICALL PROXY(nativeReceiveIncomingCall)(JNIEnv *env, jclass cls, jlong ref, jstring payload) {
    received(env, "receiveIncomingCall", payload, NULL);
}

JNIEXPORT void JNICALL PROXY(nativeAnswerIncomingCall)(JNIEnv *env, jclass cls, jlong ref, jstring callId) {
    received(env, "answerIncomingCall", callId, NULL);
}

JNIEXPORT void JNICALL PROXY(nativeEndCall)(JNIEnv *env, jclass cls, jlong ref, jstring callId, jstring reason) {
    received(env, "endCall", callId, reason);
}
