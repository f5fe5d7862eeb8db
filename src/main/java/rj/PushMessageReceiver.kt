package rj

import android.content.Context
import org.json.JSONObject
import push.NotificationStore
import wj.PushMessageDispatcher

/**
 * The older push path: an unversioned push's "message" is a JSON object of its notification's
 * fields. It is shown as the dispatcher shows a payload, and kept in the NotificationStore under its
 * type until the app is opened from it.
 */
class PushMessageReceiver {
    fun handleMessage(context: Context, message: String?) {
        val json = JSONObject(message ?: return)
        val data = json.keys().asSequence().associateWith { json.optString(it) }
        val extras = PushMessageDispatcher().dispatch(context, data)
        NotificationStore.getInstance().getNotifications(data["notificationType"] ?: "").add(extras)
    }
}
