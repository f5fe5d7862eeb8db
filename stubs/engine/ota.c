/* Stand-in engine (see stub.h): com.fenrotor.client.scheduledwork.OtaConfigHandler's natives,
 * the engine's side of OTA patch blobs. */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define OTA(name) Java_com_fenrotor_client_scheduledwork_OtaConfigHandler_##name

/* setting engine.version (unset: no version) */
JNIEXPORT jstring JNICALL OTA(nativeGetEngineVersion)(JNIEnv *env, jclass cls) {
    char buf[128];
    return stub_jstr(env, stub_setting(env, "version", buf, sizeof buf, NULL));
}

/* promoted when the blob file it is given exists; keeps "assetId:assetVersion" per behavior */
JNIEXPORT jboolean JNICALL OTA(nativeVerifyAndPromoteBlob)(JNIEnv *env, jclass cls, jstring blobPath,
        jlong assetId, jlong assetVersion, jstring behaviorName) {
    char *path = stub_cstr(env, blobPath), *name = stub_cstr(env, behaviorName);
    int promoted = path != NULL && access(path, R_OK) == 0;
    if (promoted && name != NULL) {
        char key[512], value[64];
        snprintf(key, sizeof key, "ota.promoted.%s", name);
        snprintf(value, sizeof value, "%lld:%lld", (long long) assetId, (long long) assetVersion);
        stub_set(key, value);
    }
    stub_log(env, "nativeVerifyAndPromoteBlob(%s, %lld, %lld, %s) = %s", path ? path : "null",
             (long long) assetId, (long long) assetVersion, name ? name : "null", promoted ? "true" : "false");
    free(path);
    free(name);
    return promoted ? JNI_TRUE : JNI_FALSE;
}

/* keeps the per-user config JSON under its patch storage key */
JNIEXPORT jboolean JNICALL OTA(nativeCommitOtaConfig)(JNIEnv *env, jclass cls, jstring patchStorageKey,
        jstring perUserKeyJson) {
    char *k = stub_cstr(env, patchStorageKey), *json = stub_cstr(env, perUserKeyJson);
    char key[512];
    snprintf(key, sizeof key, "ota.config.%s", k ? k : "");
    stub_set(key, json);
    stub_log(env, "nativeCommitOtaConfig(%s, %s)", k ? k : "null", json ? json : "null");
    free(k);
    free(json);
    return JNI_TRUE;
}
