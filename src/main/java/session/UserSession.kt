/*
 * Every call fetches the application context's key-value store anew, so the id survives restarts
 * while loggedIn lives only in memory. After a fresh launch a stored id can therefore exist with
 * isLoggedIn false until login runs.
 */
package session

import android.content.SharedPreferences
import app.device.PreferencesHelper
import com.fenrotor.client.MainApplication

/**
 * The user of the app: the user id is kept in the key-value store across launches (until a
 * logout); being logged in holds for this process, from the engine's login report to a logout.
 */
class UserSession private constructor() {
    @Volatile
    private var loggedIn = false

    /**
     * A missing key reads 0, which counts as no user; only positive ids count.
     */
    fun hasUserId(): Boolean = getUserId() > 0

    fun getUserId(): Long = store().getLong(KEY_USER_ID, 0L)

    fun isLoggedIn(): Boolean = loggedIn

    /** Logs the user in; an id of 0 (not known) keeps the stored one. */
    fun login(userId: Long) {
        if (userId > 0) {
            store().edit().putLong(KEY_USER_ID, userId).apply()
        }
        loggedIn = true
    }

    fun logout() {
        loggedIn = false
        store().edit().remove(KEY_USER_ID).apply()
    }

    private fun store(): SharedPreferences = PreferencesHelper.getKeyValues(MainApplication.getAppContext())

    companion object {
        const val KEY_USER_ID = "userId"
        private val instance = UserSession()

        @JvmStatic
        fun getInstance() = instance
    }
}
