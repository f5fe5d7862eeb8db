/*
 * Hands AppInitializer the application context rather than the receiver's context, and does
 * nothing else with the broadcast.
 */
package broadcast;

import android.content.Context;

import app.startup.AppInitializer;

/**
 * Handles a broadcast that reached the app: a broadcast can be the first thing a process does, so
 * it makes sure the app's wiring is in place.
 */
public final class BroadcastHandler {
    private BroadcastHandler() {}

    public static void handle(Context context) {
        AppInitializer.initialize(context.getApplicationContext());
    }
}
