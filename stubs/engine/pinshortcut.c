/* Stand-in engine (see stub.h): com.fenrotor.protocols.pinshortcutplatforminterface.generated.IPinShortcutHandlerCore.
 * It holds the registered IPlatformPinShortcut (a global reference, replacing the one before) and logs its class. */
#include "stub.h"
#include <stdlib.h>

static jobject platform_impl;

JNIEXPORT void JNICALL
Java_com_fenrotor_protocols_pinshortcutplatforminterface_generated_IPinShortcutHandlerCore_setPlatformImpl(
        JNIEnv *env, jclass cls, jobject impl) {
    if (platform_impl != NULL) (*env)->DeleteGlobalRef(env, platform_impl);
    platform_impl = impl == NULL ? NULL : (*env)->NewGlobalRef(env, impl);
    char *name = NULL;
    if (impl != NULL) {
        jclass type = (*env)->GetObjectClass(env, impl);
        jclass class_class = (*env)->FindClass(env, "java/lang/Class");
        jmethodID get_name = (*env)->GetMethodID(env, class_class, "getName", "()Ljava/lang/String;");
        name = stub_cstr(env, (jstring) (*env)->CallObjectMethod(env, type, get_name));
    }
    stub_log(env, "pinShortcut setPlatformImpl %s", name ? name : "null");
    free(name);
}
