/*
 * Handles intents coming from push notifications. handle replays the pending notification, or else
 * the intent's extras, through PushNotificationManager after reporting that the activity resumed.
 * handleIntent dismisses the tapped notification by tag and request code, updates its group,
 * queues the action's endpoint call through NotificationActionEndpointWorker when an action id and
 * URL are present, and logs an actionTaken analytics event.
 */
package com.fenrotor.client.pushnotification.actions

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.device.AnalyticsLogger
import androidx.core.app.NotificationManagerCompat
import state.AppStateTracker
import push.NotificationIntentUtils
import push.PushNotificationManager
import push.PushTokenStore
import sj.NotificationGroupHelper

object NotificationIntentHandler {
    /**
     * Dispatches the unversioned notification that opened the activity: its link is opened in this
     * app (PushNotificationManager), after which it is no longer pending.
     */
    @JvmStatic
    fun handle(intent: Intent, activity: Activity) {
        val manager = PushNotificationManager.getInstance()
        // The resume is reported first; the pending notification then takes precedence over the
        // intent extras, and when both are null nothing is handled.
        manager.onActivityResumed(activity)
        (manager.getPendingNotification() ?: intent.extras)?.let { manager.handleWithLinking(it) }
    }

    @JvmStatic
    fun handleIntent(
        context: Context,
        intent: Intent,
        openedClient: Boolean
    ) {
        // Without a tag nothing happens: no cancel, no endpoint call and no analytics event.
        val tag = intent.getStringExtra("extra-notification-tag") ?: return
        // -1 stands in when no request code was sent; cancel uses the tag together with this code.
        val requestCode = intent.getIntExtra("extra-notification-request-code", -1)
        val nm = NotificationManagerCompat.from(context)
        // Cancel the notification
        nm.cancel(tag, requestCode)

        val groupId = intent.getStringExtra("extra-notification-group-id")
        // Group bookkeeping is skipped for null or empty group ids.
        if (!groupId.isNullOrEmpty()) {
            NotificationGroupHelper.updateGroup(
                context,
                groupId,
                tag,
                requestCode,
                nm
            )
        }

        // Defaults to an empty string, so the work name then ends in a dash, e.g.
        // "notification-action-a1-".
        val notificationId = intent.getStringExtra("EXTRA_NOTIFICATION_ID") ?: ""
        val actionId = intent.getStringExtra("extra-action-id")
        // An empty URL counts as absent; the endpoint is called only when both the action id and a
        // non-empty URL exist.
        val actionUrl = intent.getStringExtra("extra-action-url")?.takeIf { it.isNotEmpty() }
        if (actionId != null && actionUrl != null) {
            val actionBody = intent.getStringExtra("extra-action-body") ?: ""
            NotificationActionEndpointWorker.enqueueAction(context, actionId, notificationId, actionUrl, actionBody)
        }

        // Logged for every tagged intent, even when no endpoint call was queued, in which case
        // actionId may be null.
        AnalyticsLogger.logNotificationEvent(
            "actionTaken",
            PushTokenStore().getToken(context, "GcmPlatform"),
            intent.getStringExtra("EXTRA_NOTIFICATION_TYPE"),
            notificationId,
            actionId,
            AppStateTracker.getAppState(context),
            openedClient,
            intent.getStringExtra("EXTRA_NOTIFICATION_VERSION"),
            "sendr1",
            NotificationIntentUtils.getTrackingInfo(intent)
        )
    }
}
