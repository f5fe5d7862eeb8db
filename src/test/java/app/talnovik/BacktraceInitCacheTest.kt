/*
 * Checks that Backtrace start-up values saved to storage are returned by the next read and then
 * cleared. Later reads fall back to the current feature flags, and then to defaults.
 */
package app.talnovik

import app.flags.FeatureFlags
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BacktraceInitCacheTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun savedValuesAreReadOnceThenCleared() {
        FeatureFlags.get().clear()
        FeatureFlags.get().load(
            JSONObject().put("UploadUrl", "https://upload.test/a").put("UploadToken", "t1").put("AnrMaximumTimeout", "4000")
                .put("JavaCrashUploadPercentage", "10").put("JavaAnrUploadPercentage", "20"),
            false,
        )
        BacktraceInitCache.saveDefaults(context)
        // Changing a flag after saving must not affect the saved copy.
        FeatureFlags.get().load(JSONObject().put("UploadUrl", "https://upload.test/b"), false)
        assertEquals(BacktraceInitValues("https://upload.test/a", "t1", 4000, 10, 20), BacktraceInitCache.readAndClear(context))
        // With the saved copy cleared, the read uses the current flags, now holding url b.
        assertEquals(BacktraceInitValues("https://upload.test/b", "t1", 4000, 10, 20), BacktraceInitCache.readAndClear(context))

        // The JSON uses its own key names. The token and upload percentages it lacks still come
        // out as t1, 10 and 20, taken from the flags at save time, since the flags are cleared
        // before the read.
        BacktraceInitCache.saveFromJson(
            JSONObject().put("JavaCrashUploadToBacktraceUrl", "https://upload.test/json").put("JavaANRMaximumTimeout", 9000),
            context,
        )
        FeatureFlags.get().clear()
        assertEquals(BacktraceInitValues("https://upload.test/json", "t1", 9000, 10, 20), BacktraceInitCache.readAndClear(context))
        // With nothing saved and no flags, the defaults are an empty url and token, a 5000 ms
        // timeout and zero percentages.
        assertEquals(BacktraceInitValues("", "", 5000, 0, 0), BacktraceInitCache.readAndClear(context))
    }
}
