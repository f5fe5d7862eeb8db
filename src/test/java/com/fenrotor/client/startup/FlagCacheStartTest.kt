/*
 * Runs the app with a custom application class that writes a settings JSON under
 * FlagCacheUtils.KEY_SETTINGS, then checks what FeatureFlags holds once start-up is over. The
 * default cache turns on two flags, and UnparsableCacheApp passes text that isn't JSON.
 */
package com.fenrotor.client.startup

import android.view.WindowManager
import app.device.PreferencesHelper
import app.flags.FeatureFlags
import com.fenrotor.client.TestMainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The app's start loads the flags that the last session cached before anything reads one. */
@Config(application = FlagCacheStartTest.CachedApp::class)
class FlagCacheStartTest : GameActivityFixture() {

    open class CachedApp(private val cached: String = """{"applicationSettings":{"SecureWindowBeforeLoginEnabled":true,"OtaPollingEnabled":false}}""") : TestMainApplication() {
        override fun onCreate() {
            // Flags are cleared first, so any entry found afterwards came from the cache. The
            // write is committed synchronously before super.onCreate because start-up reads the
            // cache there.
            FeatureFlags.get().clear()
            PreferencesHelper.getKeyValues(this).edit().putString(FlagCacheUtils.KEY_SETTINGS, cached).commit()
            super.onCreate()
        }
    }

    class UnparsableCacheApp : CachedApp("not json")

    @Test
    fun aLaunchSeesTheCachedFlagsAtCreateTime() {
        launch()
        /**
         * SecureWindowBeforeLoginEnabled being true shows up as FLAG_SECURE on the window. The
         * count of 2 matches the two keys in the cached JSON.
         */
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(FeatureFlags.get().getFlag("SecureWindowBeforeLoginEnabled")!!.isCached())
        assertEquals(2, FeatureFlags.get().entries.size)
    }

    @Test
    @Config(application = UnparsableCacheApp::class)
    fun aCacheThatDoesNotParseLeavesTheFlagsEmpty() {
        // No activity is launched here. An empty flag set after application start shows that the
        // bad cache is dropped without an exception.
        assertTrue(FeatureFlags.get().entries.isEmpty())
    }
}
