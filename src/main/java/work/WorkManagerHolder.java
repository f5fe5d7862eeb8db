/*
 * Returns WorkManager.getInstance for the given context, giving callers one static way in to the
 * app's WorkManager.
 */
package work;

import android.content.Context;

import androidx.work.WorkManager;

public final class WorkManagerHolder {
    private WorkManagerHolder() {}

    /** The app's WorkManager (MainApplication supplies its configuration on first use). */
    public static WorkManager from(Context context) {
        return WorkManager.getInstance(context);
    }
}
