/*
 * Forwards an event name, its context, parameter pairs and urgency to EventStream.sendEvent
 * unchanged, adding no logic of its own.
 */
package analytics;

import com.fenrotor.client.datastructures.NameValuePair;

import java.util.List;

import events.EventStream;

/**
 * Logs an app event with its parameters through the event stream, which only takes events while
 * it is enabled.
 */
public final class ConsentEventLogger {
    private ConsentEventLogger() {}

    public static void logEvent(String eventName, String context, List<NameValuePair> params, boolean urgent) {
        EventStream.sendEvent(eventName, context, params, urgent);
    }
}
