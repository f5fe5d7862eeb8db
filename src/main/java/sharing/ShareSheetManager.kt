/*
 * All state is guarded by the instance's lock. register stores the callback, builds the broadcast
 * PendingIntent whose IntentSender it exposes, and then delivers any held choice. unregister
 * clears only the callback, so chooserSender stays usable.
 */
package sharing

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.os.Build

/**
 * The system share sheet's report of the app the user shared to. While registered (the activity
 * resumed), a share's chooser reports through [chooserSender] to the given receiver, and each
 * chosen app goes to the callback as (package, class); a choice made while unregistered (the
 * sheet covers the activity) is held until the next register.
 */
class ShareSheetManager private constructor() {
    private var callback: ((String, String) -> Unit)? = null
    /**
     * Only the latest unreported choice is kept; a second one overwrites the first.
     */
    private var heldChoice: ComponentName? = null

    /** The IntentSender to hand to Intent.createChooser; null before the first register. */
    var chooserSender: IntentSender? = null
        private set

    @Synchronized
    fun register(activity: Activity, receiverIntent: Intent, requestCode: Int, onChosen: (String, String) -> Unit) {
        callback = onChosen
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
        // code. FLAG_MUTABLE lets the chooser fill in the chosen component.
        chooserSender = PendingIntent.getBroadcast(
            activity,
            requestCode,
            receiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        ).intentSender
        heldChoice?.let {
            // Cleared before the callback runs, so a held choice is reported once.
            heldChoice = null
            onChosen(it.packageName, it.className)
        }
    }

    @Synchronized
    fun unregister() {
        callback = null
    }

    /** The chooser's report (ShareAppChosenReceiver, or the share's activity result). */
    @Synchronized
    fun onTargetChosen(intent: Intent?) {
        // Android 13 added the typed getParcelableExtra; older versions use the deprecated untyped
        // call.
        val chosen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        } ?: return
        // An intent without a chosen component returned above. With no callback registered, the
        // choice waits for the next register.
        callback?.invoke(chosen.packageName, chosen.className) ?: run { heldChoice = chosen }
    }

    companion object {
        private val instance = ShareSheetManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
