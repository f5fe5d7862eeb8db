package push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.fenrotor.client.MainApplication
import com.fenrotor.client.datastructures.NameValuePair
import java.lang.ref.WeakReference

/**
 * The push notification that opened the app: collected from the launch intent's extras, then
 * handled once the activity is resumed, through its deep link (EXTRA_LINK) when it has one.
 */
class PushNotificationManager private constructor() {
    @Volatile
    private var pending: Bundle? = null

    @Volatile
    private var resumed = WeakReference<Activity>(null)

    fun collect(extras: Bundle) {
        pending = Bundle(extras)
    }

    fun getPendingNotification(): Bundle? = pending

    /**
     * Handles the notification, which is then no longer pending: its link is opened in this app.
     * False when it has no link or the app cannot open it.
     */
    fun handleWithLinking(notification: Bundle): Boolean {
        if (pending === notification) pending = null
        val link = notification.getString(EXTRA_LINK)?.takeIf { it.isNotEmpty() } ?: return false
        val context: Context = resumed.get() ?: MainApplication.getAppContext()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        if (intent.resolveActivity(context.packageManager) == null) return false
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    companion object {
        const val EXTRA_LINK = "EXTRA_LINK"
        private val instance = PushNotificationManager()

        @JvmStatic
        fun getInstance() = instance

        /** The device's notification settings now: notifications on, and each channel on. */
        @JvmStatic
        fun getSettingsParameters(): Collection<NameValuePair> {
            val context = MainApplication.getAppContext()
            val parameters = mutableListOf(
                NameValuePair("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled().toString()),
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java).notificationChannels.forEach {
                    parameters.add(NameValuePair("channel_${it.id}", (it.importance != NotificationManager.IMPORTANCE_NONE).toString()))
                }
            }
            return parameters.toList()
        }
    }
}
