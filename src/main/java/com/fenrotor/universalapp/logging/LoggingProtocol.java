/*
 * Forwards log entries to native code, holding them back until the engine is ready. Each public
 * method writes to the Android log at once and wraps its native call in a Runnable for send.
 * Before initialize, those Runnables wait in pending under the class lock. initialize marks the
 * class ready and runs that backlog. The native calls themselves always run with the lock
 * released.
 */
package com.fenrotor.universalapp.logging;

import android.util.Log;

import com.fenrotor.engine.jni.autovalue.TelemetryEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's logging channel into the engine: events, counters, values and timestamps. Each entry
 * is written to the log at once; it reaches the engine once initialize() has run (after the engine
 * library is loaded), and entries logged before that are handed over then, in order.
 */
public final class LoggingProtocol {
    public static final String TAG = "LoggingProtocol";

    private static final List<Runnable> pending = new ArrayList<>();
    /**
     * Guarded by the class lock together with pending. Once true, it is never set back to false.
     */
    private static boolean initialized;

    private LoggingProtocol() {}

    public static void initialize() {
        List<Runnable> queued;
        synchronized (LoggingProtocol.class) {
            initialized = true;
            // The backlog is copied and cleared under the lock but run after the lock is released,
            // so no native call holds it. A second initialize finds an empty list and runs
            // nothing.
            queued = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable entry : queued) {
            entry.run();
        }
    }

    public static void logEvent(String name) {
        Log.i(TAG, "event " + name);
        send(() -> nativeLogEvent(name));
    }

    public static void logCounter(String name) {
        Log.i(TAG, "counter " + name);
        send(() -> nativeLogCounter(name));
    }

    public static void logValue(String name, long value) {
        Log.i(TAG, "value " + name + " = " + value);
        send(() -> nativeLogValue(name, value));
    }

    public static void logTimestamp(String name, long timestampMs) {
        Log.i(TAG, "timestamp " + name + " = " + timestampMs);
        send(() -> nativeLogTimestamp(name, timestampMs));
    }

    public static void logTelemetryEvent(TelemetryEvent event) {
        Log.i(TAG, "telemetry " + event);
        send(() -> nativeLogTelemetryEvent(event));
    }

    /**
     * The check and the queueing happen under one lock, so no entry can slip in between the
     * initialized check and initialize's copy of the backlog.
     */
    private static void send(Runnable entry) {
        synchronized (LoggingProtocol.class) {
            if (!initialized) {
                pending.add(entry);
                return;
            }
        }
        entry.run();
    }

    private static native void nativeLogEvent(String name);

    private static native void nativeLogCounter(String name);

    private static native void nativeLogValue(String name, long value);

    private static native void nativeLogTimestamp(String name, long timestampMs);

    private static native void nativeLogTelemetryEvent(TelemetryEvent event);
}
