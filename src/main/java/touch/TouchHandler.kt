/*
 * Returning true from the touch listener consumes the event, so onTouch returns false only when
 * all three conditions hold. setMotionEventListening records the engine's request. stop clears it
 * and cancels the surface's pending input events.
 */
package touch

import android.app.Activity
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View

/**
 * Decides which touches on the game's surface reach the game: only those while the engine listens
 * for motion events (it asks with gameActivity_onMotionEventListening), the adapter's surface takes
 * input and the activity is not finishing. Every other touch is consumed here, so the surface's own
 * input handling never sees it.
 */
class TouchHandler(
    private val activity: Activity,
    private val surfaceView: SurfaceView,
    private val inputAdapter: InputAdapter,
) : View.OnTouchListener {

    /** Tells whether the surface takes input now. */
    interface InputAdapter {
        fun isInputAvailable(): Boolean
    }

    /**
     * Volatile, so a write from any thread is seen by onTouch on the UI thread.
     */
    @Volatile
    private var listening = false

    fun setMotionEventListening(listening: Boolean) {
        this.listening = listening
    }

    /** Stops passing touches on and drops the surface's pending clicks. */
    fun stop() {
        listening = false
        surfaceView.cancelPendingInputEvents()
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean =
        !(listening && inputAdapter.isInputAvailable() && !activity.isFinishing)
}
