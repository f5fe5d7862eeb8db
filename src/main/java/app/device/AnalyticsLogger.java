package app.device;

import java.util.Collections;

import events.EventStream;

/**
 * The app's analytics calls, sent as events of the event stream.
 */
public class AnalyticsLogger {
    /** One event under its category, with the choice or value as its context: ("logout", "yes"). */
    public static void logEvent(String category, String value) {
        EventStream.sendEvent(category, value, Collections.emptyList(), false);
    }
}
