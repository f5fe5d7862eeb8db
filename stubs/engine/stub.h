/* Stand-in for the game engine's native library (libengine.so), built by build-android.sh.
 * It is not the engine: each JNI entry point of the app's engine bridge keeps what it is given,
 * hands it back where a getter asks, and writes one line per call to android.util.Log under the
 * tag "EngineStub". Its settings are Java system properties named "engine.<name>". */
#ifndef ENGINE_STUB_H
#define ENGINE_STUB_H
#include <jni.h>

/* android.util.Log.i("EngineStub", printf-style message) */
void stub_log(JNIEnv *env, const char *fmt, ...);
/* a kept value by key; stub_get returns NULL for a key never set */
void stub_set(const char *key, const char *value);
const char *stub_get(const char *key);
/* a stand-in setting: System.getProperty("engine." + name), or def when unset */
int stub_setting_bool(JNIEnv *env, const char *name, int def);
const char *stub_setting(JNIEnv *env, const char *name, char *buf, int len, const char *def);
/* UTF-8 copy of a Java string (caller frees; NULL for null) */
char *stub_cstr(JNIEnv *env, jstring s);
jstring stub_jstr(JNIEnv *env, const char *s);
#endif
