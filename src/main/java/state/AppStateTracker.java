/*
 * Asks the process-wide lifecycle owner for its current state. STARTED or RESUMED gives
 * FOREGROUND; any earlier state, or DESTROYED, gives BACKGROUND. The strings are what callers
 * send, such as the push event's appState.
 */
package state;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Whether the app's process has a started activity: "foreground", else "background".
 */
public final class AppStateTracker {
    public static final String FOREGROUND = "foreground";
    public static final String BACKGROUND = "background";

    private AppStateTracker() {}

    public static String getAppState(Context context) {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                ? FOREGROUND : BACKGROUND;
    }
}
