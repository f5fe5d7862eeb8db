/*
 * Opens named SharedPreferences in private mode; from prefers the application context and falls
 * back to the given one when that is null.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences

/** The app's preference files, by name. */
class PrefsStore private constructor(private val context: Context) {

    fun get(name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    companion object {
        @JvmStatic
        fun from(context: Context): PrefsStore = PrefsStore(context.applicationContext ?: context)
    }
}
