package com.fenrotor.client.startup

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.fenrotor.client.R
import java.util.WeakHashMap

/**
 * The prompt over the splash screen after a failed start: the message and a retry button, one per
 * activity. Retry tells the activity (its [Listener]) that a reload was asked for; leaving the
 * prompt otherwise (back) tells it of the load error.
 */
object RetryDialog {

    interface Listener {
        fun onLoadError()

        fun onReloadRequested()
    }

    private val shown = WeakHashMap<Activity, AlertDialog>()

    @JvmStatic
    fun show(activity: Activity, @StringRes messageId: Int) {
        dismiss(activity)
        FlagCacheUtils.recordRetryDialog()
        val listener = activity as? Listener
        shown[activity] =
            AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(R.string.retry) { _, _ -> listener?.onReloadRequested() }
                .setOnCancelListener { listener?.onLoadError() }
                .show()
    }

    @JvmStatic
    fun dismiss(activity: Activity) {
        shown.remove(activity)?.dismiss()
    }
}
