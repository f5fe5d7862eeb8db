/* Stand-in engine (see stub.h): logging, kept values and settings shared by the entry points. */
#include "stub.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct kept { char *key; char *value; struct kept *next; };
static struct kept *kept_values;
static pthread_mutex_t kept_lock = PTHREAD_MUTEX_INITIALIZER;

void stub_log(JNIEnv *env, const char *fmt, ...) {
    char msg[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "EngineStub");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

void stub_set(const char *key, const char *value) {
    pthread_mutex_lock(&kept_lock);
    struct kept *k = kept_values;
    while (k != NULL && strcmp(k->key, key) != 0) k = k->next;
    if (k == NULL) {
        k = calloc(1, sizeof *k);
        k->key = strdup(key);
        k->next = kept_values;
        kept_values = k;
    }
    free(k->value);
    k->value = value ? strdup(value) : NULL;
    pthread_mutex_unlock(&kept_lock);
}

const char *stub_get(const char *key) {
    pthread_mutex_lock(&kept_lock);
    struct kept *k = kept_values;
    while (k != NULL && strcmp(k->key, key) != 0) k = k->next;
    const char *value = k ? k->value : NULL;
    pthread_mutex_unlock(&kept_lock);
    return value;
}

const char *stub_setting(JNIEnv *env, const char *name, char *buf, int len, const char *def) {
    char prop[256];
    snprintf(prop, sizeof prop, "engine.%s", name);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, prop);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    const char *result = def;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buf, len, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        result = buf;
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    return result;
}

int stub_setting_bool(JNIEnv *env, const char *name, int def) {
    char buf[16];
    const char *v = stub_setting(env, name, buf, sizeof buf, NULL);
    return v == NULL ? def : strcmp(v, "true") == 0;
}

char *stub_cstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

jstring stub_jstr(JNIEnv *env, const char *s) {
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}
