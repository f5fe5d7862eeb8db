/*
 * Builds and posts the ringing and missed-call notifications for call updates, on two channels
 * that createChannels sets up. onCallUpdated is the entry point: it chooses by the call's phase
 * whether to post a ringing notification, post a missed one or cancel, and postNotification skips
 * posting when notification permission is missing on Android 13 and later. postedCallIds is state
 * shared across updates, so a call's ringing notification is built once until the call leaves
 * RINGING or clearPosted empties the set. The ringing notification opens CallingRingActivity full
 * screen, and its answer and decline actions go through CallActionReceiver.
 */
package calling.ui

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import app.device.AppIntents
import app.device.StringIds
import logging.Logger

public object CallNotifications {
    /**
     * No delay, then one second of vibration and one second of pause; the ringing channel uses
     * this pattern.
     */
    private val vibrationPattern: LongArray = longArrayOf(0, 1000, 1000)
    private val audioAttributes: AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    /**
     * Holds the ids of calls whose ringing notification is already up, so repeated RINGING updates
     * don't post it again.
     */
    private val postedCallIds: MutableSet<String> = mutableSetOf()

    /**
     * Android keeps a channel's sound, vibration and importance fixed once it exists, so calling
     * this again only refreshes the names.
     */
    public fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        manager.createNotificationChannel(
            NotificationChannel(
                "roblox_calls_ringing",
                context.getString(StringIds.callsRingingChannel),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // The default ringtone, with ringtone usage, makes the channel sound like a phone
                // ringing rather than a plain alert.
                setSound(Settings.System.DEFAULT_RINGTONE_URI, audioAttributes)
                enableVibration(true)
                vibrationPattern = CallNotifications.vibrationPattern
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )

        manager.createNotificationChannel(
            NotificationChannel(
                "roblox_calls_missed",
                context.getString(StringIds.callsMissedChannel),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    public fun onCallUpdated(context: Context, call: ActiveCall) {
        // Any other phase frees the id, so a later RINGING update for the same call posts a fresh
        // notification.
        if (call.callState != CallPhase.RINGING) postedCallIds.remove(call.callId)

        when (call.callState) {
            CallPhase.RINGING -> {
                // add returns false for an id already in the set, which skips the rebuild;
                // outgoing calls never get a ringing notification.
                if (call.isIncoming && postedCallIds.add(call.callId)) {
                    postNotification(context, call.notificationId, buildRingingNotification(context, call))
                }
            }
            CallPhase.MISSED -> {
                // Posting under the same notificationId replaces a ringing notification still
                // showing for this call.
                postNotification(context, call.notificationId, buildMissedNotification(context, call))
            }
            CallPhase.ONGOING,
            CallPhase.ENDED -> {
                // Removes whatever notification this call has under its id, ringing or missed.
                NotificationManagerCompat.from(context).cancel(call.notificationId)
            }
        }
    }

    public fun clearPosted() {
        postedCallIds.clear()
    }

    private fun buildRingingNotification(context: Context, call: ActiveCall): Notification {
        val person = buildCaller(context, call)
        // The same PendingIntent serves as both the tap action and the full-screen intent.
        val fullScreenIntent = createPendingIntent(
            context = context,
            call = call,
            intent = CallingRingActivity.createIntent(context, call.callId)
        )
        val notification = NotificationCompat.Builder(context, "roblox_calls_ringing")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    person,
                    CallActionReceiver.createPendingIntent(context, CallActionReceiver.Action.DECLINE, call),
                    CallActionReceiver.createPendingIntent(context, CallActionReceiver.Action.ANSWER, call)
                )
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(fullScreenIntent)
            .setFullScreenIntent(fullScreenIntent, true)
            .setExtras(
                Bundle().apply {
                    // Carries the call id under the same key CallingRingActivity reads from its
                    // intent.
                    putString("com.fenrotor.protocols.calling.CALL_ID", call.callId)
                }
            )
            .build()
        // FLAG_INSISTENT is set on the built notification and makes its sound repeat until the
        // notification is cancelled or the shade is opened.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        return notification
    }

    private fun buildMissedNotification(context: Context, call: ActiveCall): Notification {
        return NotificationCompat.Builder(context, "roblox_calls_missed")
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setContentTitle(context.getString(StringIds.missedCallTitle))
            .setContentText(
                context.getString(StringIds.missedCallText, CallDisplay.callerName(context, call.caller))
            )
            .setLargeIcon(call.avatar)
            .setContentIntent(createPendingIntent(context, call, createOpenAppIntent(context)))
            .setAutoCancel(true)
            .build()
    }

    /**
     * A call with no avatar gets a null icon.
     */
    private fun buildCaller(context: Context, call: ActiveCall) = Person.Builder()
        .setName(CallDisplay.callerName(context, call.caller))
        .setImportant(true)
        .apply {
            setIcon(call.avatar?.let(IconCompat::createWithBitmap))
        }
        .build()

    /**
     * The request code is the call's notification id, so calls get separate PendingIntents, and
     * FLAG_UPDATE_CURRENT refreshes the extras when one call's intent is built again.
     */
    private fun createPendingIntent(context: Context, call: ActiveCall, intent: Intent): PendingIntent = PendingIntent.getActivity(
        context,
        call.notificationId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Reuses the main activity intent only when a running task has that activity at its base or
     * top; otherwise it falls back to the package's launch intent, or to a MAIN/LAUNCHER intent
     * limited to this package when there is none.
     */
    public fun createOpenAppIntent(context: Context): Intent {
        val mainActivityIntent = AppIntents.getInstance().mainActivityIntent(context)
        if (mainActivityIntent.component?.let { isTaskRunning(context, it) } == true) {
            return mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return (context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private fun isTaskRunning(context: Context, activity: ComponentName): Boolean {
        // Task running state is only read on Android 10 and later; older versions always take the
        // launcher fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val manager = context.getSystemService(ActivityManager::class.java) ?: return false
        return manager.appTasks.any { task ->
            val taskInfo = runCatching {
                @Suppress("DEPRECATION")
                task.taskInfo
            }.getOrNull()
            taskInfo?.isRunning == true &&
                (taskInfo.baseActivity == activity || taskInfo.topActivity == activity)
        }
    }

    private fun postNotification(context: Context, notificationId: Int, notification: Notification) {
        // From Android 13 on, posting without POST_NOTIFICATIONS would show nothing, so the call
        // is logged and skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Logger.log("CallNotifications", "POST_NOTIFICATIONS not granted; call notification not shown")
            return
        }
        // notify with an id that is already showing replaces that notification.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }
}
