/*
 * Turns each analytics call into one EventStream.sendEvent, never marked urgent. Plain events
 * carry no parameters. Push events all go under the pushNotification name with the event as their
 * context, and logPushEvent is logNotificationEvent with no action id.
 */
package app.device;

import com.fenrotor.client.datastructures.NameValuePair;

import java.util.Arrays;
import java.util.Collections;

import events.EventStream;

/**
 * The app's analytics calls, sent as events of the event stream.
 */
public class AnalyticsLogger {
    /** One event under its category, with the choice or value as its context: ("logout", "yes"). */
    public static void logEvent(String category, String value) {
        // The category becomes the event name and the value its context, with an empty parameter
        // list.
        EventStream.sendEvent(category, value, Collections.emptyList(), false);
    }

    /** An app lifecycle event ("onAppBackground"). */
    public static void logAppEvent(String name) {
        logEvent("appEvent", name);
    }

    /**
     * A push notification event ("clicked") with what is known of the notification: the device's
     * push token, the notification's type, id and version, the app state, whether the client was
     * opened, where it was handled and the notification's tracking info.
     */
    public static void logPushEvent(String event, String token, String type, String notificationId,
            String appState, boolean openedClient, String version, String origin, Object trackingInfo) {
        logNotificationEvent(event, token, type, notificationId, null, appState, openedClient, version, origin, trackingInfo);
    }

    /** A push notification event as logPushEvent sends it, with the id of the action taken (or null). */
    public static void logNotificationEvent(String event, String token, String type, String notificationId, String actionId,
            String appState, boolean openedClient, String version, String origin, Object trackingInfo) {
        // token, actionId, openedClient and trackingInfo pass through String.valueOf, so a null
        // there is sent as the text null. type, notificationId, appState, version and origin are
        // passed as given.
        EventStream.sendEvent("pushNotification", event, Arrays.asList(
                new NameValuePair("token", String.valueOf(token)),
                new NameValuePair("type", type),
                new NameValuePair("notificationId", notificationId),
                new NameValuePair("actionId", String.valueOf(actionId)),
                new NameValuePair("appState", appState),
                new NameValuePair("openedClient", String.valueOf(openedClient)),
                new NameValuePair("version", version),
                new NameValuePair("origin", origin),
                new NameValuePair("trackingInfo", String.valueOf(trackingInfo))), false);
    }
}
