/*
 * Keeps an atomic count of finished client settings requests and logs the running total at debug
 * level each time one finishes.
 */
package app.network;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the client settings requests that have finished in this process. */
public final class RequestTracker {
    private static final String TAG = "RequestTracker";
    private static final RequestTracker INSTANCE = new RequestTracker();

    private final AtomicInteger finished = new AtomicInteger();

    private RequestTracker() {}

    public static RequestTracker getInstance() {
        return INSTANCE;
    }

    public void onRequestFinished() {
        // incrementAndGet makes concurrent finishes log distinct totals, such as 1, 2, 3, with
        // none lost. The count is only logged, never returned.
        Log.d(TAG, "Requests finished: " + finished.incrementAndGet());
    }
}
