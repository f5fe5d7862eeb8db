package results

import android.content.Intent
import sharing.ShareSheetManager

/** Relays the share request's activity result to the share sheet, which reads the chosen app from it. */
class ActivityResultRelay private constructor() {

    fun deliver(data: Intent?) {
        ShareSheetManager.getInstance().onTargetChosen(data)
    }

    companion object {
        private val instance = ActivityResultRelay()

        @JvmStatic
        fun getInstance() = instance
    }
}
