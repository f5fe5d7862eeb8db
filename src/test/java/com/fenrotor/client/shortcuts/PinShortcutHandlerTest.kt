/*
 * Tests pinning home-screen shortcuts through ShortcutManager under Robolectric.
 * PinShortcutHandler runs each request on its replaceable coroutineScope, loads a thumbnail
 * through Coil's singleton ImageLoader from a MockWebServer, and asks the launcher to pin. It
 * records per-place state under PinnedShortcuts.KEY_PREFIX: REQUESTED first, then PINNED once the
 * launcher's callback arrives. waitFor polls a condition and can run the main looper, where that
 * callback and any toast arrive; finishPins waits until the scope has no child jobs. tearDown
 * resets the flags and manufacturerProvider, which outlive a single test.
 */
package com.fenrotor.client.shortcuts

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Looper
import androidx.activity.ComponentActivity
import app.device.PreferencesHelper
import app.flags.FeatureFlags
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import coil3.imageDecoderEnabled
import com.fenrotor.client.R
import com.fenrotor.gloop.Loader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pinning.PinnedShortcuts
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class PinShortcutHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
    private val server = MockWebServer()

    @Before
    @OptIn(DelicateCoilApi::class)
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // A fresh scope per test: a scope cancelled in an earlier test is not reused, and
        // SupervisorJob keeps one failed request from cancelling the rest.
        PinShortcutHandler.coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // Robolectric's legacy graphics (the mode every host here has) cannot run ImageDecoder:
        // the thumbnail is decoded by BitmapFactory instead.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(app).imageDecoderEnabled(false).build())
    }

    @After
    fun tearDown() {
        server.close()
        FeatureFlags.get().clear()
        // Puts back the real manufacturer lookup that the silent-manufacturer tests replace.
        PinShortcutHandler.manufacturerProvider = { android.os.Build.MANUFACTURER }
    }

    private fun flags(vararg pairs: Pair<String, String>) =
        FeatureFlags.get().load(JSONObject(pairs.toMap()), false)

    /**
     * Null when no state is recorded for the place.
     */
    private fun state(placeId: Long) =
        PreferencesHelper.getKeyValues(app).getString(PinnedShortcuts.KEY_PREFIX + placeId, null)

    /**
     * single() also asserts exactly one pinned shortcut with that id.
     */
    private fun pinned(id: String): ShortcutInfo = shortcuts.pinnedShortcuts.single { it.id == id }

    /** Waits for [done], running the main looper in between only when [idleMain] is set. */
    private fun waitFor(idleMain: Boolean, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // With idleMain false the launcher's callback is never delivered, so the intermediate
            // REQUESTED state can be observed.
            if (idleMain) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Until every pin request has run to its end (its toast included) and the callbacks are in. */
    private fun finishPins() {
        // Done once every launched pin coroutine has completed; idling between checks lets
        // main-thread steps they wait on proceed.
        waitFor(true) { PinShortcutHandler.coroutineScope.coroutineContext.job.children.none() }
        // One more idle delivers callbacks posted as the last job finished.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pinningAsksTheLauncherWithTheThumbnailAndConfirmsOnItsCallback() {
        // The real bytes of the fallback drawable, so the thumbnail decodes.
        val png = app.resources.openRawResource(R.drawable.ic_shortcut_fallback).use { it.readBytes() }
        server.enqueue(MockResponse.Builder().addHeader("Content-Type", "image/png").body(Buffer().write(png)).build())

        PinShortcutHandler.pinExperience(42L, server.url("/thumb.png").toString(), "Obby")

        // The main looper is not run, so the state stops at REQUESTED.
        waitFor(false) { state(42L) != null }
        assertEquals(PinnedShortcuts.REQUESTED, state(42L))
        val info = pinned(PinnedShortcuts.shortcutId(42L))
        assertEquals("Obby", info.shortLabel)
        // A downloaded thumbnail gives a bitmap icon.
        assertEquals(Icon.TYPE_BITMAP, info.icon!!.type)
        val intent = info.intent!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.packageName, intent.`package`)
        // The shortcut's link carries the place id and its origin as query parameters.
        assertEquals("42", intent.data!!.getQueryParameter("placeId"))
        assertEquals("PinnedShortcut", intent.data!!.getQueryParameter("joinAttemptOrigin"))
        assertEquals("/thumb.png", server.takeRequest().url.encodedPath)

        finishPins()
        assertEquals(PinnedShortcuts.PINNED, state(42L))
        // A confirmed pin on this path shows no toast.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun detailsPinLinksTheUniverseAndFallsBackWithoutAThumbnail() {
        flags("EnablePinShortcutLauncherMigration" to "true")
        // The 404 makes the thumbnail for place 43 fail.
        server.enqueue(MockResponse.Builder().code(404).build())

        // Place 42 has an empty thumbnail URL and universe id 99.
        PinShortcutHandler.pinExperienceV2(42L, 99L, "", "Obby")
        PinShortcutHandler.pinExperience(43L, server.url("/missing.png").toString(), "Tycoon")
        waitFor(false) { state(42L) != null && state(43L) != null }
        finishPins()

        val details = pinned(PinnedShortcuts.experienceDetailsShortcutId(42L))
        val link = details.intent!!.data!!
        assertEquals("99", link.getQueryParameter("gameId"))
        assertEquals("AndroidPinnedShortcut", link.getQueryParameter("context"))
        assertEquals("true", link.getQueryParameter("homeRoot"))
        assertEquals("true", link.getQueryParameter("fullView"))
        // The details shortcut names its target activity by class name.
        assertEquals(ComponentName(app, "com.fenrotor.client.startup.MainGameActivity"), details.activity)
        assertEquals(PinnedShortcuts.PINNED, state(42L))
        // An empty URL and a 404 both fall back to the resource icon.
        for (info in listOf(details, pinned(PinnedShortcuts.shortcutId(43L)))) {
            assertEquals(Icon.TYPE_RESOURCE, info.icon!!.type)
            assertEquals(R.drawable.ic_shortcut_fallback, info.icon!!.resId)
        }
    }

    @Test
    fun silentManufacturerConfirmsAndToastsAtOnce() {
        // The list contains spaces and an empty entry.
        flags("PinShortcutSilentManufacturers" to "Foo, , BAR")
        // bAr matches BAR regardless of case.
        PinShortcutHandler.manufacturerProvider = { "bAr" }

        PinShortcutHandler.pinExperience(7L, "", "Obby")

        // The main looper is not run, so the launcher's callback has not arrived yet.
        waitFor(false) { state(7L) == PinnedShortcuts.PINNED }
        finishPins()
        assertEquals("Obby was added to your home screen", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun silentManufacturerListIgnoresCaseAndBlankEntries() {
        flags("PinShortcutSilentManufacturers" to "Foo, , BAR")
        // FOO matches Foo; an empty manufacturer does not match the blank entry; Baz is not
        // listed.
        for ((maker, silent) in listOf("FOO" to true, "" to false, "Baz" to false)) {
            PinShortcutHandler.manufacturerProvider = { maker }
            // Compares counts, because toasts accumulate across iterations.
            val toasts = ShadowToast.shownToastCount()
            PinShortcutHandler.pinExperience(8L, "", "Obby")
            finishPins()
            assertEquals("'$maker'", silent, ShadowToast.shownToastCount() > toasts)
        }
    }

    @Test
    fun rejectedRequestIsLoggedAndNotRecorded() {
        PinShortcutHandler.pinExperience(5L, "", "Obby")
        finishPins()
        // After the first pin, the shortcut is disabled and all recorded state cleared; the repeat
        // request is then rejected, logged, and leaves no state.
        shortcuts.disableShortcuts(listOf(PinnedShortcuts.shortcutId(5L)))
        PreferencesHelper.getKeyValues(app).edit().clear().commit()

        PinShortcutHandler.pinExperience(5L, "", "Obby")
        finishPins()

        assertNull(state(5L))
        assertTrue(ShadowLog.getLogsForTag("PinShortcutHandler")
            .any { it.msg.startsWith("Pin request rejected for placeId=5") })
    }

    @Test
    fun availabilityFollowsLauncherSupportAndTheV2Flag() {
        assertTrue(PinShortcutHandler.isAvailable())
        assertFalse(PinShortcutHandler.isPinExperienceV2Available())
        flags("EnablePinExperienceV2" to "true")
        assertTrue(PinShortcutHandler.isPinExperienceV2Available())
        // Without launcher support both checks turn false, even with the V2 flag on.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        assertFalse(PinShortcutHandler.isAvailable())
        assertFalse(PinShortcutHandler.isPinExperienceV2Available())
    }

    @Test
    fun lifecycleObserverRegistersTheHandlerAndRecreatesACancelledScope() {
        Loader.get().load()
        fun observe() = Robolectric.buildActivity(ComponentActivity::class.java).create()
            .also { it.get().lifecycle.addObserver(PinShortcutHandler) }

        // Creating the activity registers the handler with the engine; destroying it leaves the
        // scope cancelled.
        observe().destroy()
        assertTrue(ShadowLog.getLogsForTag("EngineStub")
            .any { it.msg == "pinShortcut setPlatformImpl ${PinShortcutHandler::class.java.name}" })
        assertFalse(PinShortcutHandler.coroutineScope.isActive)
        // Without the flag, a new observer does not revive a cancelled scope.
        observe()
        assertFalse(PinShortcutHandler.coroutineScope.isActive)
        flags("EnablePinShortcutScopeRecreate" to "true")
        observe()
        // With the flag set, observing again recreates an active scope.
        assertTrue(PinShortcutHandler.coroutineScope.isActive)
    }

    @Test
    fun shortcutIdsAreStablePerPlaceAndKeepTheTwoKindsApart() {
        assertEquals(PinnedShortcuts.shortcutId(42L), PinnedShortcuts.shortcutId(42L))
        assertNotEquals(PinnedShortcuts.shortcutId(42L), PinnedShortcuts.shortcutId(4L))
        // The details id differs from the plain id for the same place, so both kinds can coexist.
        assertNotEquals(PinnedShortcuts.shortcutId(42L), PinnedShortcuts.experienceDetailsShortcutId(42L))
    }
}
