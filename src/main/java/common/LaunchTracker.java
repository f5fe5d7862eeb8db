/*
 * Sends one non-urgent event to EventStream for each launch. The event's target is the given name,
 * its context is "launch", and its only parameter is appState, taken from AppStateTracker for the
 * activity.
 */
package common;

import android.app.Activity;

import com.fenrotor.client.datastructures.NameValuePair;

import java.util.Collections;

import events.EventStream;
import state.AppStateTracker;

/**
 * Tracks the app's launches ("appLaunch", "protocolLaunch") as events of the event stream, with
 * the app state they happened in.
 */
public final class LaunchTracker {
    private LaunchTracker() {}

    public static void track(Activity activity, String name) {
        EventStream.sendEvent(name, "launch",
                Collections.singletonList(new NameValuePair("appState", AppStateTracker.getAppState(activity))), false);
    }
}
