/*
 * updateGroup counts the group's active notifications that are not summaries, leaving out the one
 * with the given tag and request code, so that one is treated as gone even while it is still
 * active. When none remain, it cancels the summary, which is tagged with the group id and uses
 * SUMMARY_ID.
 */
package sj

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * The summary of a notification group (posted by the push dispatcher under the group id as its tag):
 * it goes once the group's last notification is gone.
 */
object NotificationGroupHelper {
    const val SUMMARY_ID = 0

    @JvmStatic
    fun updateGroup(context: Context, groupId: String, tag: String, requestCode: Int, nm: NotificationManagerCompat) {
        val remaining = nm.activeNotifications.count {
            // The infix and binds tighter than ==, so this tests that the summary bit is clear.
            it.notification.group == groupId && it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 &&
                !(it.tag == tag && it.id == requestCode)
        }
        if (remaining == 0) {
            nm.cancel(groupId, SUMMARY_ID)
        }
    }
}
