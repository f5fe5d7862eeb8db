/*
 * Full-screen incoming-call screen that shows over the lock screen and wakes the display. It shows
 * the caller for the call id in its intent and answers or declines that call through
 * CallingHandler. Each intent, whether from onCreate or onNewIntent, cancels the previous render
 * job and starts collecting the call from CallStore, and the screen finishes when that flow
 * completes. The buttons act on callId, so they always target the most recently delivered call.
 */
package calling.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.StyleIds
import com.fenrotor.protocols.calling.CallingHandler
import databinding.CallingRingBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

public class CallingRingActivity: AppCompatActivity() {

    public companion object {
        /**
         * The extra key matches the one the ringing notification uses, and NEW_TASK allows
         * starting the screen from a non-activity context.
         */
        public fun createIntent(context: Context, callId: String): Intent {
            return Intent(context, CallingRingActivity::class.java)
                .putExtra("com.fenrotor.protocols.calling.CALL_ID", callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private lateinit var binding: CallingRingBinding
    private var callId: String? = null
    private var renderJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(StyleIds.callingRing)
        super.onCreate(savedInstanceState)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        )

        // The setShowWhenLocked and setTurnScreenOn methods exist from API 27; older versions use
        // the window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        binding = CallingRingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Clips the avatar image to the shape of its view's outline.
        binding.callerAvatar.clipToOutline = true
        binding.answerButton.setOnClickListener { onAnswerClicked(it) }
        binding.declineButton.setOnClickListener { onDeclineClicked(it) }

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent rather than the one the activity
        // started with.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val id = intent.getStringExtra("com.fenrotor.protocols.calling.CALL_ID")
        callId = id
        // Stops the previous call's collection so two calls never render into the same views.
        renderJob?.cancel()

        // An intent without a call id leaves nothing to show, so the screen closes.
        if (id == null) {
            finish()
            return
        }

        // Renders the call until its flow completes, then closes the screen.
        renderJob = lifecycleScope.launch {
            // Updates for calls that are not incoming are filtered out, but the screen stays open
            // until the flow ends.
            CallStore.observeCall(id)
                .filter { it.isIncoming }
                .collect { call ->
                    render(call)
                }
            // Reached only when the flow completes normally; a cancelled job never gets here, so
            // replacing the job through a new intent doesn't close the screen.
            finish()
        }
    }

    private fun render(call: ActiveCall) {
        binding.callerNameText.text = CallDisplay.callerName(this, call.caller)
        binding.callerAvatar.setImageBitmap(call.avatar)
    }

    /**
     * With no call id the button only closes the screen.
     */
    private fun onAnswerClicked(ignored: View) {
        callId?.let { CallingHandler.answerCall(it) }
        finish()
    }

    private fun onDeclineClicked(ignored: View) {
        callId?.let { CallingHandler.declineCall(it) }
        finish()
    }
}
