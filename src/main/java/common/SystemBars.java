/*
 * Uses the AndroidX insets controller of a window's decor view to hide or show the status and
 * navigation bars together.
 */
package common;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Hides and shows a window's status and navigation bars; hidden bars come back for a moment on a
 * swipe from the edge.
 */
public final class SystemBars {
    private SystemBars() {}

    public static void hide(Window window) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // Set before hiding, so bars hidden by this call already return only briefly on a swipe
        // instead of staying shown.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    public static void show(Window window) {
        WindowCompat.getInsetsController(window, window.getDecorView()).show(WindowInsetsCompat.Type.systemBars());
    }
}
