package push

import android.content.Intent

object NotificationIntentUtils {
    /** The tracking info of the push that the notification shows (its payload's "trackingInfo"). */
    const val EXTRA_TRACKING_INFO = "EXTRA_TRACKING_INFO"

    @JvmStatic
    fun getTrackingInfo(intent: Intent): String? = intent.getStringExtra(EXTRA_TRACKING_INFO)
}
