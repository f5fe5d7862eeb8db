/*
 * Plays out a first launch in a fresh process. It fakes an unfinished last session by running the
 * crash flag observer once, then launches and checks the splash and the crash report. It starts
 * the bootstrap twice, then recreates the activity and stops the process. The startup provider
 * must be set up first so the process-level observers exist when the activity launches.
 */
package com.fenrotor.client.startup

import android.view.View
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import app.device.IdIds
import app.device.PreferencesHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import platform.AssetStorage
import session.CrashState

/** The first launch of a fresh process (surefire runs each *ProcessTest class in a JVM of its own). */
class GameLaunchProcessTest : GameActivityFixture() {

    @Test
    fun firstLaunchShowsTheSplashStartsTheEngineOnceAndWatchesForCrashes() {
        // Runs the androidx startup initializers as a real process start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        // The last session: the app's crash flag observer marked the process started, and it never stopped.
        val keyValues = PreferencesHelper.getKeyValues(context)
        // Snapshotting the keys makes the crash flag the only new key after onStart. single()
        // fails if onStart wrote none or more than one.
        val before = keyValues.all.keys.toSet()
        CrashFlagObserver(context, Robolectric.buildActivity(MainGameActivity::class.java).get()).onStart(ProcessLifecycleOwner.get())
        val crashFlag = (keyValues.all.keys - before).single()
        flags("GameActivityFeaturesEnabled", "StartupTelemetryEnabled")
        val a = launch()
        assertEquals(View.VISIBLE, splash())
        assertEquals(View.VISIBLE, view(IdIds.loading_progress_view).visibility)
        assertTrue(CrashState.getInstance().hasCrashedLastSession())

        // Called twice. The init params reach the engine once, and the second call logs "already
        // initialized".
        a.bootstrapTheApp()
        a.bootstrapTheApp()
        // The bootstrap runs partly on other threads that post back, so the test waits until both
        // log tags have entries.
        waitFor { "setInitParamsForEngine: already initialized" in logs("MainGameActivity") && logs("NativeSettingsReader").isNotEmpty() }
        val log = engine()
        assertEquals(1, log.count { it.startsWith("nativeAppBridgeSetInitParams(InitParams{") })
        assertTrue(log.any { it.startsWith("nativeSetDeviceInfo(") })
        assertTrue("nativeSetAssetPath(${AssetStorage.getInstance().getAssetPath()})" in log)

        // A second activity in the same process is expected to log process_reuse and
        // activity_recreated.
        Robolectric.buildActivity(MainGameActivity::class.java).create()
        assertTrue(logs("LoggingProtocol").containsAll(listOf("event process_reuse", "event activity_recreated")))

        // The crash flag observer registered on the process clears the flag when the process stops.
        controller.pause().stop()
        // ProcessLifecycleOwner dispatches its stop after a short delay, so the looper is advanced
        // a second for the observer to clear the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(keyValues.contains(crashFlag))
    }
}
