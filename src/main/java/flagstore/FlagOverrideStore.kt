package flagstore

import android.content.Context
import org.json.JSONObject

/**
 * The flag overrides set on this device for development, kept by flag name in their own
 * preferences file. The engine takes them as one JSON object of name to value.
 */
class FlagOverrideStore(context: Context) {
    private val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The overrides as a JSON object, or null when none is set. */
    fun readOverrides(): String? {
        val overrides = preferences.all
        if (overrides.isEmpty()) {
            return null
        }
        return JSONObject(overrides.mapValues { it.value.toString() }).toString()
    }

    companion object {
        const val FILE = "flag_overrides"
    }
}
