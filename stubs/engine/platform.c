/* Stand-in engine (see stub.h): what the app's platform classes report to the engine (system
 * theme, permission states, network, display, safe area, controllers, battery, secondary
 * displays). Each call is logged; the theme and permission states are kept. */
#include "stub.h"
#include <stdio.h>
#include <stdlib.h>

#define JB(b) ((b) ? "true" : "false")

JNIEXPORT void JNICALL Java_appearance_AppearanceManager_nativeSetSystemTheme(JNIEnv *env, jclass cls, jstring theme) {
    char *t = stub_cstr(env, theme);
    stub_set("systemTheme", t ? t : "");
    stub_log(env, "nativeSetSystemTheme(%s)", t ? t : "null");
    free(t);
}

#define SYSTEMINFO(name) Java_com_fenrotor_protocols_systeminfo_SystemInfoProtocol_##name

JNIEXPORT void JNICALL SYSTEMINFO(nativeSetPermissionState)(JNIEnv *env, jclass cls, jstring name, jboolean granted) {
    char *n = stub_cstr(env, name), key[256];
    snprintf(key, sizeof key, "permission.%s", n ? n : "");
    stub_set(key, JB(granted));
    stub_log(env, "nativeSetPermissionState(%s, %s)", n ? n : "null", JB(granted));
    free(n);
}

JNIEXPORT void JNICALL SYSTEMINFO(nativeClearPermissionState)(JNIEnv *env, jclass cls, jstring name) {
    char *n = stub_cstr(env, name), key[256];
    snprintf(key, sizeof key, "permission.%s", n ? n : "");
    stub_set(key, "");
    stub_log(env, "nativeClearPermissionState(%s)", n ? n : "null");
    free(n);
}

JNIEXPORT void JNICALL Java_com_fenrotor_protocols_connectivityv2_ConnectivityV2Monitor_nativeOnNetworkChanged(
        JNIEnv *env, jclass cls, jboolean connected, jstring transport) {
    char *t = stub_cstr(env, transport);
    stub_log(env, "nativeOnNetworkChanged(%s, %s)", JB(connected), t ? t : "null");
    free(t);
}

JNIEXPORT void JNICALL Java_com_fenrotor_protocols_devicedisplay_DeviceDisplayHandler_nativeSetDisplayInfo(
        JNIEnv *env, jclass cls, jint width, jint height, jint dpi) {
    stub_log(env, "nativeSetDisplayInfo(%d, %d, %d)", width, height, dpi);
}

JNIEXPORT void JNICALL Java_gameui_GameUiObserver_nativeSetSafeAreaInsets(
        JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom) {
    stub_log(env, "nativeSetSafeAreaInsets(%d, %d, %d, %d)", left, top, right, bottom);
}

JNIEXPORT void JNICALL Java_gameui_HudController_nativeSetBatteryState(JNIEnv *env, jclass cls, jint percent, jboolean charging) {
    stub_log(env, "nativeSetBatteryState(%d, %s)", percent, JB(charging));
}

JNIEXPORT void JNICALL Java_gameui_SecondaryController_nativeSetSecondaryDisplayCount(JNIEnv *env, jclass cls, jint count) {
    stub_log(env, "nativeSetSecondaryDisplayCount(%d)", count);
}

JNIEXPORT void JNICALL Java_controllers_ControllerManager_nativeOnControllerConnected(
        JNIEnv *env, jclass cls, jint id, jstring name, jboolean connected) {
    char *n = stub_cstr(env, name);
    stub_log(env, "nativeOnControllerConnected(%d, %s, %s)", id, n ? n : "null", JB(connected));
    free(n);
}
