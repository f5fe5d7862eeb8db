/*
 * Turns a push payload map into a posted notification. It gathers the ids and payload fields into
 * one extras bundle and makes sure the channel exists. It attaches that bundle to the tap intent
 * and to one broadcast intent for each action, then posts the notification under its id, plus a
 * group summary when a group is given. The returned bundle is the same one the intents carry, so
 * callers see exactly what a tap will deliver.
 */
package wj

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf
import com.fenrotor.client.R
import com.fenrotor.client.pushnotification.actions.NotificationActionReceiver
import com.fenrotor.client.startup.MainGameActivity
import com.fenrotor.client.startup.StartedForEnum
import org.json.JSONArray
import push.NotificationIntentUtils
import push.NotificationStore
import push.PushNotificationManager
import sj.NotificationGroupHelper

/**
 * Shows the notification a push payload describes: "title", "body", its "link", "groupId",
 * "category", "trackingInfo" and "actions" (a JSON array of {id, title, url, body}). Its tap opens
 * the game activity, started for the push, and each action goes to
 * NotificationActionReceiver; both carry the extras NotificationIntentHandler.handleIntent reads.
 */
class PushMessageDispatcher {
    /** Shows the notification; returns the extras its intents carry. */
    fun dispatch(context: Context, data: Map<String, String?>): Bundle {
        // A missing id becomes an empty tag, so all pushes without an id share one tag and request
        // code, and each one replaces the last one shown.
        val notificationId = data["notificationId"] ?: ""
        // The hash serves as the notification id and as the request code of the tap PendingIntent;
        // two ids with equal hashes share both.
        val requestCode = notificationId.hashCode()
        val groupId = data["groupId"] ?: ""
        val extras = bundleOf(
            "extra-notification-tag" to notificationId,
            "extra-notification-request-code" to requestCode,
            "extra-notification-group-id" to groupId,
            "EXTRA_NOTIFICATION_ID" to notificationId,
            "EXTRA_NOTIFICATION_TYPE" to (data["notificationType"] ?: ""),
            "EXTRA_NOTIFICATION_VERSION" to (data["version"] ?: ""),
            NotificationStore.EXTRA_CATEGORY to data["category"],
            PushNotificationManager.EXTRA_LINK to data["link"],
            NotificationIntentUtils.EXTRA_TRACKING_INFO to data["trackingInfo"],
        )
        // Channels exist only from Android O. Re-creating an existing channel id only updates its
        // name, so calling this on every push keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.pushChannel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val tap = MainGameActivity.createStartIntent(context, StartedForEnum.LOADED_FROM_PUSH_NOTIFICATION)
            .putExtras(extras)
        val builder = notification(context, groupId)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, requestCode, tap, FLAGS))
        // A missing actions entry reads as an empty array. Text that isn't a JSON array, or an
        // element that isn't an object, throws before anything is posted.
        val actions = JSONArray(data["actions"] ?: "[]")
        for (i in 0 until actions.length()) {
            val action = actions.getJSONObject(i)
            val intent = Intent(context, NotificationActionReceiver::class.java)
                .putExtras(extras)
                .putExtra("extra-action-id", action.optString("id"))
                .putExtra("extra-action-url", action.optString("url"))
                .putExtra("extra-action-body", action.optString("body"))
            // Each action gets request code requestCode + i + 1, so under FLAG_UPDATE_CURRENT the
            // actions don't overwrite each other's extras or the tap's. For requestCode 40, the
            // tap uses 40 and two actions use 41 and 42. Icon 0 means the action has no icon.
            builder.addAction(0, action.optString("title"), PendingIntent.getBroadcast(context, requestCode + i + 1, intent, FLAGS))
        }
        val nm = NotificationManagerCompat.from(context)
        nm.notify(notificationId, requestCode, builder.build())
        // The summary is posted with the group id as tag and a fixed id, so a group has one
        // summary, and each push to that group replaces it.
        if (groupId.isNotEmpty()) {
            nm.notify(groupId, NotificationGroupHelper.SUMMARY_ID, notification(context, groupId).setGroupSummary(true).build())
        }
        return extras
    }

    /**
     * An empty group id becomes null, which leaves the notification ungrouped.
     */
    private fun notification(context: Context, groupId: String) =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setGroup(groupId.ifEmpty { null })

    private companion object {
        const val CHANNEL_ID = "push_notifications"
        // FLAG_IMMUTABLE keeps the intents from being altered by whoever fires the PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in new extras when a matching PendingIntent already exists, so
        // a repeated id carries the latest payload.
        const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    }
}
