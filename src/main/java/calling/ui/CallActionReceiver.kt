/*
 * createPendingIntent builds an explicit broadcast to this receiver, carrying the call id and an
 * action made of the prefix plus ANSWER or DECLINE; onReceive strips the prefix and calls
 * CallingHandler.
 */
package calling.ui

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenrotor.protocols.calling.CallingHandler

/** Hands the answer and decline actions of the ringing notification to [CallingHandler]. */
public class CallActionReceiver : BroadcastReceiver() {

    public enum class Action { ANSWER, DECLINE }

    public companion object {
        // The manifest's intent filter lists these actions.
        private const val ACTION_PREFIX = "com.fenrotor.client.calling."

        /**
         * The request code is the call's notification id. ANSWER and DECLINE still get separate
         * PendingIntents because their actions differ, and FLAG_UPDATE_CURRENT refreshes the
         * extras of a matching one.
         */
        public fun createPendingIntent(context: Context, action: Action, call: ActiveCall): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                call.notificationId,
                Intent(context, CallActionReceiver::class.java)
                    .setAction(ACTION_PREFIX + action.name)
                    .putExtra("com.fenrotor.protocols.calling.CALL_ID", call.callId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the call id is ignored.
        val callId = intent.getStringExtra("com.fenrotor.protocols.calling.CALL_ID") ?: return
        // Any other action matches no branch and does nothing.
        when (intent.action?.removePrefix(ACTION_PREFIX)) {
            Action.ANSWER.name -> CallingHandler.answerCall(callId)
            Action.DECLINE.name -> CallingHandler.declineCall(callId)
        }
    }
}
