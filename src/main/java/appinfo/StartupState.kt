/*
 * The single instance, which from returns for any activity, turns the engine's login and sign-up
 * reports into UserSession logins. reportOnce logs the time since the stamp that initialize made,
 * then resets it to -1, so later reports log nothing until initialize runs again.
 */
package appinfo

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.fenrotor.universalapp.logging.LoggingProtocol
import org.json.JSONObject
import session.UserSession

/**
 * The user's login or sign-up during the app's start. The engine's report logs the user in (its
 * data is the user id, or JSON with "userId"); the first one after initialize reports how long it
 * took, in milliseconds, to the engine's telemetry ("startup_login_ms", "startup_signup_ms").
 */
class StartupState private constructor() {

    fun onLogin(data: String) {
        UserSession.getInstance().login(userIdOf(data))
        reportOnce("startup_login_ms")
    }

    fun onSignUp(data: String) {
        UserSession.getInstance().login(userIdOf(data))
        reportOnce("startup_signup_ms")
    }

    /**
     * Example: "42" gives 42 and {"userId":7} gives 7; text that is neither, or JSON without
     * userId, gives 0.
     */
    private fun userIdOf(data: String): Long =
        data.trim().toLongOrNull() ?: runCatching { JSONObject(data).optLong("userId") }.getOrDefault(0L)

    @Synchronized
    private fun reportOnce(name: String) {
        if (initializedAt >= 0) {
            LoggingProtocol.logValue(name, SystemClock.elapsedRealtime() - initializedAt)
            initializedAt = -1L
        }
    }

    companion object {
        private val instance = StartupState()
        private var initializedAt = -1L

        @JvmStatic
        fun initialize(context: Context) {
            // @Synchronized on reportOnce locks this same instance; a repeat initialize keeps the
            // earliest stamp.
            synchronized(instance) {
                if (initializedAt < 0) initializedAt = SystemClock.elapsedRealtime()
            }
        }

        @JvmStatic
        fun from(activity: Activity) = instance
    }
}
