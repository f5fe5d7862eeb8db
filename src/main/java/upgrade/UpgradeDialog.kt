/*
 * show builds a new dialog whose message and positive text follow the type. Only Optional is
 * cancelable and gets a later button. The positive button opens this package's store page through
 * a VIEW intent, which goes to whichever app handles the URI.
 */
package upgrade

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.fenrotor.client.R
import logging.Logger

/**
 * The upgrade prompt of the game activity: an optional upgrade can be put off, a required one and
 * the move to the new app cannot. The button opens the app's store page.
 * The constructor keeps the activity only: it runs while the activity is constructed.
 */
class UpgradeDialog(private val activity: Activity) {

    enum class Type { Optional, Required, NewApp }

    /**
     * The last dialog shown, kept so the next show can dismiss it first.
     */
    private var dialog: AlertDialog? = null

    fun show(type: Type) {
        // A dialog on a finishing or destroyed activity has no window to attach to, so the call
        // returns quietly.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        Logger.i(TAG, "show: $type")
        // One prompt at a time: a newer status replaces the one on screen.
        dialog?.dismiss()
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.upgrade_title)
            .setMessage(
                when (type) {
                    Type.Optional -> R.string.upgrade_optional_message
                    Type.Required -> R.string.upgrade_required_message
                    Type.NewApp -> R.string.upgrade_new_app_message
                }
            )
            .setCancelable(type == Type.Optional)
            .setPositiveButton(if (type == Type.NewApp) R.string.upgrade_get_new_app else R.string.upgrade_update) { _, _ ->
                openStorePage()
            }
        if (type == Type.Optional) {
            // A null listener just closes the dialog.
            builder.setNegativeButton(R.string.upgrade_later, null)
        }
        dialog = builder.show()
    }

    private fun openStorePage() {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private companion object {
        const val TAG = "UpgradeDialog"
    }
}
