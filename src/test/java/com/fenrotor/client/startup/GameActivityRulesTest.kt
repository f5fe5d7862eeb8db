/*
 * Checks single rules of MainGameActivity directly: how it reads its start reason, how it maps
 * engine orientation codes and default-orientation settings, and which logout notifications it
 * handles.
 */
package com.fenrotor.client.startup

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import session.NotificationCenter
import session.SessionManager
import session.UserSession

/** The rules the game activity's jobs rest on. */
class GameActivityRulesTest : GameActivityFixture() {

    @Test
    fun startedForIsTheStartIntentsReasonElseSystem() {
        // The activity is built but never created, because parseStartedFor needs no lifecycle.
        val a = Robolectric.buildActivity(MainGameActivity::class.java).get()
        assertEquals(StartedForEnum.PROTOCOL_LAUNCH, a.parseStartedFor(MainGameActivity.createStartIntent(context, StartedForEnum.PROTOCOL_LAUNCH)))
        assertEquals(StartedForEnum.SYSTEM, a.parseStartedFor(Intent()))
        // A plain string extra under that name is not read as the reason. Only the form that
        // createStartIntent writes counts.
        assertEquals(StartedForEnum.SYSTEM, a.parseStartedFor(Intent().putExtra("STARTED_FOR_INTENT_KEY", "PROTOCOL_LAUNCH")))
    }

    @Test
    fun engineOrientationCodesInAnExperienceMapToScreenOrientationsAndOthersAreIgnored() {
        launch()
        val expected = listOf(
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER,
        )
        // Codes 0 to 4 index the expected list; for example, 2 gives SENSOR_LANDSCAPE. -1 and 5
        // fall outside it, so getOrElse expects BEHIND, meaning the request was ignored.
        for (code in -1..5) {
            // Reset before each code so a value left by the previous code can't pass as this one's
            // result.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND
            helper.gameActivity_onScreenOrientationChanged(code, true)
            idle()
            assertEquals(expected.getOrElse(code) { ActivityInfo.SCREEN_ORIENTATION_BEHIND }, activity.requestedOrientation)
        }
    }

    @Test
    fun defaultOrientationPutsVrAndLockBeforeAnyOrientationBeforePortrait() {
        launch()
        // Precedence: any_orientation beats portrait_mode (FULL_USER), and full VR or the lock
        // beats both (BEHIND, unchanged).
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, defaultOrientation("any_orientation", "portrait_mode"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_BEHIND, defaultOrientation("full_vr_experience", "any_orientation"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_BEHIND, defaultOrientation("orientation_locked", "portrait_mode"))
    }

    @Test
    fun onlyLogoutNotificationsAreHandledAndALuaLogoutIsNotEchoed() {
        // A user is logged in and the bridge flag is on before launch, so a logout has something
        // to report to the engine.
        flags("AppBridgeV2Enabled")
        UserSession.getInstance().login(7)
        launch()
        val center = NotificationCenter.getInstance()
        fun logout(type: SessionManager.LogoutType) =
            center.post(NotificationCenter.LOGOUT, Bundle().apply { putString(SessionManager.KEY_LOGOUT_TYPE, type.name) })
        // The Lua logout yields no engine call. The native one yields the two calls, in this
        // order. The filter drops unrelated engine lines.
        logout(SessionManager.LogoutType.LOGOUT_BY_USER_IN_LUA)
        logout(SessionManager.LogoutType.LOGOUT_BY_USER_IN_NATIVE)
        assertEquals(listOf("nativeAppBridgeV2UserDidLogout()", "MemStorage.fire(NativeShellEvent, NETWORK_ERROR_401)"),
            engine().filter { it.startsWith("nativeAppBridgeV2") || it.startsWith("MemStorage") })
        // Any other notification id, 101 or 7, makes post throw IllegalStateException.
        for (id in listOf(101, 7)) assertThrows(IllegalStateException::class.java) { center.post(id, null) }
    }
}
