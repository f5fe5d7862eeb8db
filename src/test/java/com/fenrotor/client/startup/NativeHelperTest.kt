/*
 * Drives the helper's engine-facing callbacks one at a time on a launched activity and checks what
 * each one leaves behind: feature flags, the user session, stored key values, window flags, views,
 * dialogs, and the logs read back through engine(), logs() and events(). Each test sets its flags
 * before launch() when the start reads them. It then calls a gameActivity_* method and runs
 * idle(), so that work posted to the main looper has finished before anything is asserted. The
 * fixture supplies helper, activity, controller and the view and log readers, and the two private
 * helpers here wrap the flag load and the secure-window check.
 */
package com.fenrotor.client.startup

import android.Manifest
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.content.Intent
import android.os.BatteryManager
import app.device.IdIds
import app.device.PreferencesHelper
import app.flags.FeatureFlags
import com.fenrotor.client.R
import com.fenrotor.client.RbxKeyboard
import com.fenrotor.engine.jni.model.NativeTextBoxInfo
import com.fenrotor.protocols.identity.IdentityProtocol
import common.ExperienceTracker
import java.nio.ByteBuffer
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import qrcode.QrCodeScanner
import session.UserSession
import sms.SmsCodeParsedEvent

/** NativeHelper: the engine's callbacks (its gameActivity_* methods, called as the engine calls them) and the activity's lifecycle. */
class NativeHelperTest : GameActivityFixture() {
    /**
     * This is a getter, so every read fetches the key values again and sees writes made since the
     * last read.
     */
    private val keyValues get() = PreferencesHelper.getKeyValues(context)

    /**
     * Feeds the JSON to the flag callback as a wrapped byte buffer, then idles so the posted
     * handling has run before the caller asserts.
     */
    private fun flagsLoaded(json: String) {
        helper.gameActivity_onFlagsLoaded(ByteBuffer.wrap(json.toByteArray()))
        idle()
    }

    /**
     * True while FLAG_SECURE is set on the window; the infix and binds tighter than !=, so the
     * masked value is compared with zero.
     */
    private fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun flagsLoadedAppliesThemAndHandsTheEngineExitReasonsAndPreferencesWithOneHangMonitor() {
        launch()
        // Counts live threads named AppHangMonitor, so loading flags twice must add exactly one to
        // the count taken before.
        val monitors = { Thread.getAllStackTraces().keys.count { it.name == "AppHangMonitor" } }
        val before = monitors()
        // The same flags are loaded twice to check that the second load starts no second monitor.
        repeat(2) { flagsLoaded("""{"applicationSettings":{"ConnectivityV2Enabled":"true"}}""") }
        assertTrue(FeatureFlags.get().isConnectivityV2Enabled())
        val log = engine()
        assertTrue("setEnableConnectivityV2ForAndroid(true)" in log)
        assertTrue(log.any { it.startsWith("nativeSetAppPreviousExitReasons(") })
        assertTrue(log.any { it.startsWith("nativeSetPreferencesFile(/") })
        assertTrue("event flags_initialized" in logs("LoggingProtocol"))
        assertEquals(before + 1, monitors())
    }

    @Test
    fun flagsFailedShowsTheInitFailureScreen() {
        launch()
        helper.gameActivity_onFlagsFailed()
        idle()
        assertTrue("event init_failure" in logs("LoggingProtocol"))
        assertEquals(activity.getString(R.string.load_failed), dialogText())
    }

    @Test
    fun appReadyHidesTheSplashAndPushRegistersForPush() {
        launch()
        assertEquals(View.VISIBLE, splash())
        helper.gameActivity_onAppReady("Push")
        idle()
        assertEquals(View.GONE, splash())
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun engineInitializedStartsOverlaysBannerThemeAndPinShortcutsInTheForeground() {
        flags("AppBridgeV2Enabled", "PinShortcutEnabled")
        // The sticky battery broadcast is sent before launch so that level 40 is already there
        // when the engine reports it is initialized.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40))
        launch()
        helper.gameActivity_onEngineInitialized()
        idle()
        val log = engine()
        assertTrue("nativeSetBatteryState(40, false)" in log)
        assertTrue("nativeSetSystemTheme(light)" in log)
        assertTrue(log.any { it.startsWith("pinShortcut setPlatformImpl") })
        // By the test's name, content(1) is the banner, and the engine start makes it visible.
        assertEquals(View.VISIBLE, content(1)?.visibility)
    }

    @Test
    fun gameLoadedHidesTheBarsAndTheSplashAndLogsTheStart() {
        flags("ExperienceStartLoggingEnabled")
        launch()
        helper.gameActivity_onGameLoaded(42)
        idle()
        assertFalse(barsShown())
        assertEquals(View.GONE, splash())
        assertTrue("event native_experience_start" in logs("LoggingProtocol"))
    }

    @Test
    fun experienceStartAndStopToggleBarsAndBannerAndCountThePlay() {
        flags("AppBridgeV2Enabled")
        launch()
        helper.gameActivity_onEngineInitialized()
        // Initializing the engine first brings up content(1), which the experience start then
        // hides and the stop shows again.
        helper.gameActivity_onExperienceStart()
        idle()
        assertFalse(barsShown())
        assertEquals(View.GONE, content(1)?.visibility)
        // The 1500.9 ms play time is stored as 1500, so the fraction is dropped, and the play
        // count goes from 0 to 1.
        helper.gameActivity_onExperienceStop(1500.9)
        idle()
        assertTrue(barsShown())
        assertEquals(View.VISIBLE, content(1)?.visibility)
        assertEquals(1, keyValues.getInt(ExperienceTracker.KEY_COUNT, 0))
        assertEquals(1500L, keyValues.getLong(ExperienceTracker.KEY_TIME_MS, 0))
    }

    @Test
    fun homePageLoadedCachesTheEnginesFlagsAndInteractiveReportsAttribution() {
        flags("AppBridgeV2Enabled", "AttributionTrackingEnabled")
        launch()
        val json = """{"applicationSettings":{"A":"1"}}"""
        // Flags are loaded first so the home-page callback has settings to cache, and the cached
        // string must equal this JSON exactly.
        flagsLoaded(json)
        helper.gameActivity_onHomePageLoaded()
        helper.gameActivity_onHomePageInteractive()
        idle()
        assertEquals(json, keyValues.getString(FlagCacheUtils.KEY_SETTINGS, null))
        assertTrue(events().containsAll(listOf("attribution/homePageLoaded", "attribution/homePageInteractive")))
    }

    @Test
    fun loginLogsTheUserInClearsTheSecureWindowAndStartsScreenTime() {
        flags("SecureWindowBeforeLoginEnabled", "AppBridgeV2Enabled", "ScreenTimeEnabled")
        launch()
        helper.gameActivity_onDidLogInReceived("42")
        idle()
        assertTrue(UserSession.getInstance().isLoggedIn())
        assertEquals(42L, UserSession.getInstance().getUserId())
        // With SecureWindowBeforeLoginEnabled the window starts out secure, as the lifecycle test
        // shows, and a login must clear the flag.
        assertFalse(secure())
        assertTrue("screenTimeStartByGuac()" in engine())
    }

    @Test
    fun logoutOfALoggedInUserEndsTheSessionWithoutEchoingItToTheEngine() {
        flags("AppBridgeV2Enabled", "ScreenTimeEnabled")
        // Logging in before launch gives the engine's logout a live session to end.
        UserSession.getInstance().login(7)
        launch()
        helper.gameActivity_onDidLogOutReceived()
        idle()
        assertFalse(UserSession.getInstance().isLoggedIn())
        assertTrue("logout/LOGOUT_BY_USER_IN_LUA" in events())
        assertTrue("screenTimeStop()" in engine())
        // The logout came from the engine, so the AppBridge logout must not be sent back to it.
        assertFalse("nativeAppBridgeV2UserDidLogout()" in engine())
    }

    @Test
    fun logoutWhenLoggedOutIsOnlyRecordedWithCookieSync() {
        flags("CookieSyncEnabled")
        launch()
        // Nobody is logged in here, so only the logout event is recorded and screen time is not
        // stopped.
        helper.gameActivity_onDidLogOutReceived()
        idle()
        assertTrue("logout/LOGOUT_BY_USER_IN_LUA" in events())
        assertFalse("screenTimeStop()" in engine())
    }

    @Test
    fun signUpLogsTheNewUserIn() {
        launch()
        // The user id is taken from the userId field of the sign-up JSON.
        helper.gameActivity_onDidSignUp("""{"userId":9}""")
        idle()
        assertTrue(UserSession.getInstance().isLoggedIn())
        assertEquals(9L, UserSession.getInstance().getUserId())
    }

    @Test
    fun switchAccountEndsTheCurrentSession() {
        UserSession.getInstance().login(7)
        launch()
        helper.gameActivity_onDidSwitchAccountReceived()
        idle()
        assertFalse(UserSession.getInstance().isLoggedIn())
        assertFalse(UserSession.getInstance().hasUserId())
    }

    @Test
    fun upgradeStatusPromptsOptionalOrRequiredOnTheNextForegroundAndFailureStopsTheStart() {
        launch()
        // Sets one upgrade status, then pauses and resumes so that the prompt appears on the
        // return to the foreground, and returns the text of the dialog shown last.
        fun status(result: Int, code: Int): String? {
            helper.gameActivity_setAppUpgradeStatus(result, code, "https://example.test/app.apk", "sum")
            idle()
            controller.pause().resume()
            idle()
            return dialogText()
        }
        // A result of 0 with code 1 gives the optional prompt, and code 2 gives the required one.
        assertEquals(activity.getString(R.string.upgrade_optional_message), status(0, 1))
        assertEquals(activity.getString(R.string.upgrade_required_message), status(0, 2))
        // Code 0 with result 0 must show no new dialog, so the number of shown dialogs stays the
        // same.
        val shown = ShadowDialog.getShownDialogs().size
        status(0, 0)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // A result of 1 shows the load-failure screen instead of a prompt.
        assertEquals(activity.getString(R.string.load_failed), status(1, 1))
        // Each status reports one tracker event, in call order: the three calls with result 0
        // report Success and the call with result 1 reports Failed.
        assertEquals(
            listOf("Success", "Success", "Success", "Failed").map { "Android-AppLogin-BrowserTracker-$it/report" },
            events().filter { it.startsWith("Android-AppLogin") },
        )
    }

    @Test
    fun keyboardFollowsTheEnginesTextBox() {
        launch()
        val info = NativeTextBoxInfo()
        val keyboard = activity.findViewById<RbxKeyboard>(IdIds.rbx_edit_text)
        // The text arrives as bytes, and info is the same instance that is changed below.
        helper.gameActivity_showKeyboard(1, true, "hi".toByteArray(), info)
        idle()
        assertEquals(View.VISIBLE, keyboard.visibility)
        assertEquals("hi", keyboard.text.toString())
        // The instance given to showKeyboard is changed and a property change is signalled; the
        // keyboard must pick this up, so the helper reads this instance again.
        info.multiLine = true
        helper.gameActivity_onLuaTextBoxChanged("hey")
        helper.gameActivity_onLuaTextBoxPropertyChanged()
        idle()
        assertEquals("hey", keyboard.text.toString())
        assertTrue(keyboard.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0)
        helper.gameActivity_hideKeyboard()
        idle()
        assertEquals(View.GONE, keyboard.visibility)
    }

    @Test
    fun engineOrientationOutsideAnExperienceAppliesTheDefault() {
        launch()
        settings("portrait_mode" to true)
        // With the stored portrait_mode setting on and the second argument false, the default
        // applied is sensor portrait.
        helper.gameActivity_onScreenOrientationChanged(0, false)
        idle()
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun qrScanOpensTheScannerInTheGameView() {
        launch()
        helper.gameActivity_onScanQrCode()
        idle()
        // The scanner must log exactly one scan, aimed at the id of content(0), the game view.
        assertTrue(logs(QrCodeScanner.TAG).single().startsWith("scan in view ${content(0)!!.id}:"))
    }

    @Test
    fun restartRecreatesTheActivity() {
        val first = launch()
        helper.gameActivity_onRestartLuaApp()
        idle()
        // The first instance is destroyed, and activity now refers to a different, recreated
        // instance.
        assertTrue(first.isDestroyed)
        assertNotSame(first, activity)
    }

    @Test
    fun shellFlagKeysNameEachFlagWithItsValue() {
        flags("SomeFlag")
        // Each shell flag key is written as name=value, and the flag set through flags() reads
        // back as true.
        assertArrayEquals(arrayOf("SomeFlag=true"), launch().nativeHelper.gameActivity_getShellFlagKeys())
    }

    @Test
    fun screenshotReadyIsHandledOffTheMainThread() {
        launch()
        helper.gameActivity_onScreenshotReady("/shots/1.png")
        // The callback returns before its work is logged, so the test polls the NativeHelper log
        // instead of idling the main looper.
        waitFor { "gameActivity_onScreenshotReady:" in logs("NativeHelper") }
    }

    @Test
    fun smsCodeGoesToTheIdentityProtocol() {
        launch()
        // The event is posted without idling, so the assertion right after the post passes only if
        // the subscriber runs on the posting thread.
        EventBus.getDefault().post(SmsCodeParsedEvent("123456"))
        assertTrue("parseOtp 123456" in logs(IdentityProtocol.TAG))
    }

    @Test
    fun lifecycleSecuresTheWindowBeforeLoginAndPairsItsListeners() {
        flags("SecureWindowBeforeLoginEnabled", "AppBridgeV2Enabled", "AppSuspendReportingEnabled")
        launch()
        // Before any login the window is secure, and the helper is registered on the EventBus
        // while the activity is resumed.
        assertTrue(secure())
        assertTrue(EventBus.getDefault().isRegistered(helper))
        // Pausing and stopping must unregister the helper and report the app as suspended, after
        // the resume reported it as not suspended.
        controller.pause().stop()
        assertFalse(EventBus.getDefault().isRegistered(helper))
        assertEquals(listOf("setAppSuspended(false)", "setAppSuspended(true)"), engine().filter { it.startsWith("setAppSuspended") })
    }
}
