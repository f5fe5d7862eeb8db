/*
 * A static, in-memory queue of analytics events. Unless the stream is disabled, sendEvent logs an
 * Event and appends it under the list's lock. drain hands the whole list to the caller and empties
 * it, which is how EventUploader collects events. Nothing is persisted, so queued events last only
 * as long as the process.
 */
package events;

import android.util.Log;

import com.fenrotor.client.datastructures.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's analytics event queue: each event is a target name, a context and its parameters.
 * Events wait here until the uploader drains them; a disabled stream drops new events.
 */
public final class EventStream {
    public static final String TAG = "EventStream";

    public static final class Event {
        public final String target;
        public final String context;
        public final List<NameValuePair> params;
        public final boolean urgent;

        Event(String target, String context, List<NameValuePair> params, boolean urgent) {
            this.target = target;
            this.context = context;
            // Params are copied and wrapped read-only, so later changes to the caller's list do
            // not reach the queued event.
            this.params = Collections.unmodifiableList(new ArrayList<>(params));
            this.urgent = urgent;
        }
    }

    private static final List<Event> pending = new ArrayList<>();
    private static volatile boolean enabled = true;

    private EventStream() {}

    /** Queues one event; an urgent one asks the uploader to send without waiting for a batch. */
    public static void sendEvent(String target, String context, List<NameValuePair> params, boolean urgent) {
        // Checked before logging, so a disabled stream neither logs nor queues. Events queued
        // earlier stay until drained.
        if (!enabled) {
            return;
        }
        Log.i(TAG, target + "/" + context + " " + params);
        synchronized (pending) {
            pending.add(new Event(target, context, params, urgent));
        }
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    /** Hands over every queued event, oldest first, and empties the queue. */
    public static List<Event> drain() {
        synchronized (pending) {
            List<Event> events = new ArrayList<>(pending);
            pending.clear();
            return events;
        }
    }
}
