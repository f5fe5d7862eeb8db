/*
 * Each execute posts through a new main-looper Handler, so a task never runs inline, even when
 * called from the main thread.
 */
package async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainExecutors {
    private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    private MainExecutors() {}

    /** Runs each task on the main thread, after what is already queued there. */
    public static Executor getExecutor() {
        return MAIN;
    }
}
