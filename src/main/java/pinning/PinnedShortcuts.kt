package pinning

import app.device.PreferencesHelper
import com.fenrotor.client.MainApplication

/**
 * The experiences pinned to the home screen, by place id, in the app's key-value store: a pin is
 * "requested" once the launcher is asked and "pinned" once the launcher confirms it.
 */
object PinnedShortcuts {
    const val KEY_PREFIX = "pinned_shortcut_"
    const val REQUESTED = "requested"
    const val PINNED = "pinned"

    /** The shortcut that starts the experience. */
    fun shortcutId(placeId: Long): String = "pin_experience_$placeId"

    /** The shortcut that opens the experience's details page; it sits beside the one that starts it. */
    fun experienceDetailsShortcutId(placeId: Long): String = "pin_experience_details_$placeId"

    fun onPinRequested(placeId: Long) = record(placeId, REQUESTED)

    fun onPinConfirmed(placeId: Long) = record(placeId, PINNED)

    private fun record(placeId: Long, state: String) {
        PreferencesHelper.getKeyValues(MainApplication.getAppContext()).edit()
            .putString(KEY_PREFIX + placeId, state)
            .apply()
    }
}
