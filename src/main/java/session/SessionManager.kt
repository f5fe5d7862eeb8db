/*
 * Login state lives in UserSession; this class only sequences it. logout runs recordLogout first,
 * then clears cookies for the website and base URLs, then posts LOGOUT. switchAccount runs
 * recordLogout alone, so it clears no cookies and posts no notification. Listeners read the type
 * back with getLogoutType, and a null bundle or an unknown name falls back to
 * LOGOUT_BY_USER_IN_NATIVE.
 */
package session

import android.app.Activity
import android.os.Bundle
import app.device.AnalyticsLogger
import app.device.PreferencesHelper
import app.talnovik.TalnoVik
import com.fenrotor.client.MainApplication
import cookies.CookieStore

/**
 * Logins and logouts of the user session. A logout ends the session, clears the web's cookies and
 * tells the app's listeners through NotificationCenter (LOGOUT, with its type under "logoutType").
 */
class SessionManager private constructor() {

    enum class LogoutType {
        LOGOUT_BY_USER_IN_NATIVE,
        LOGOUT_BY_USER_IN_LUA,
    }

    fun onLogin() {
        // An id of 0 keeps whatever id is stored, so this only marks the process logged in.
        UserSession.getInstance().login(0L)
    }

    fun logout(activity: Activity, type: LogoutType) {
        recordLogout(type)
        CookieStore.getInstance().clear(PreferencesHelper.getWebsiteUrl(), PreferencesHelper.getBaseUrl())
        // The type travels by enum name, which getLogoutType matches back exactly.
        NotificationCenter.getInstance().post(NotificationCenter.LOGOUT, Bundle().apply { putString(KEY_LOGOUT_TYPE, type.name) })
    }

    /** The session ends: the user is logged out, the logout logged and the consent session ended. */
    fun recordLogout(type: LogoutType) {
        UserSession.getInstance().logout()
        AnalyticsLogger.logEvent("logout", type.name)
        TalnoVik.onSessionEnded(MainApplication.getAppContext())
    }

    /** The current account's session ends; the next account's login comes from the engine. */
    fun switchAccount(activity: Activity) {
        recordLogout(LogoutType.LOGOUT_BY_USER_IN_LUA)
    }

    companion object {
        const val KEY_LOGOUT_TYPE = "logoutType"
        private val instance = SessionManager()

        @JvmStatic
        fun getInstance() = instance

        /**
         * Reads UserSession's in-memory flag, not the stored user id.
         */
        @JvmStatic
        fun isSessionActive(): Boolean = UserSession.getInstance().isLoggedIn()

        /** The type a logout notification carries; one without a known type was not started in Lua. */
        @JvmStatic
        fun getLogoutType(notification: Bundle?): LogoutType =
            LogoutType.entries.firstOrNull { it.name == notification?.getString(KEY_LOGOUT_TYPE) }
                ?: LogoutType.LOGOUT_BY_USER_IN_NATIVE
    }
}
