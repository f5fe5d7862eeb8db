/*
 * start installs an insets listener on the overlay view and requests an insets pass, so the
 * current height arrives at once. Each change stores the IME bottom inset and reposts one update,
 * so bursts collapse to the latest height. Without a view, start does nothing.
 */
package textinput

import android.os.Handler
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import overlay.WebOverlayHost

/**
 * Keeps the web overlay clear of the soft keyboard: once started it follows the keyboard's height
 * in the overlay view's window insets and hands it to the overlay host on the handler's thread.
 */
class KeyboardHost(private val host: WebOverlayHost, private val handler: Handler) {
    @Volatile
    private var keyboardHeight = 0

    private val update = Runnable { host.setKeyboardHeight(keyboardHeight) }

    fun start() {
        val view = host.getView() ?: return
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            handler.removeCallbacks(update)
            handler.post(update)
            // Returned unconsumed, so the view's children still receive the insets.
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    fun release() {
        handler.removeCallbacks(update)
        host.getView()?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
    }
}
