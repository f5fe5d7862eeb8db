/*
 * Batches EventStream events and posts them to the events URL on one background thread. start
 * schedules upload with a fixed 30-second delay after each run, flush queues one extra run, and
 * stop cancels the schedule. upload drains the stream into unsent and sends everything as one JSON
 * body through the shared HTTP client. On an HTTP error or IO failure it puts the batch back at
 * the front of unsent, so the next run retries it ahead of newer events.
 */
package events;

import android.util.Log;

import com.fenrotor.client.datastructures.NameValuePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.device.PreferencesHelper;
import config.AppComponentProvider;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the event stream's events to the events server (PreferencesHelper.getEventStreamUrl), as
 * one JSON POST per batch. While started it sends every PERIOD_SECONDS; events of a failed send
 * are kept and go with the next one.
 */
public final class EventUploader {
    public static final String TAG = "EventUploader";
    public static final long PERIOD_SECONDS = 30;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final EventUploader INSTANCE = new EventUploader();

    /**
     * One thread runs every scheduled and flushed upload, so those runs never overlap each other.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Events from failed sends, oldest first. They have their own lock because upload is public
     * and can also be called directly.
     */
    private final List<EventStream.Event> unsent = new ArrayList<>();
    private ScheduledFuture<?> periodic;

    private EventUploader() {}

    public static EventUploader getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        // A second start while scheduled does nothing. The first run comes one full period after
        // start.
        if (periodic == null) {
            periodic = executor.scheduleWithFixedDelay(this::upload, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
        }
    }

    /** Sends what is queued now, on the uploader's thread. */
    public void flush() {
        executor.execute(this::upload);
    }

    /** Ends the periodic sending; a flush already asked for still goes out. */
    public synchronized void stop() {
        if (periodic != null) {
            // false lets an upload that is already running finish its request instead of
            // interrupting it.
            periodic.cancel(false);
            periodic = null;
        }
    }

    /** Sends the kept and the queued events in one request; true when none is left unsent. */
    public boolean upload() {
        List<EventStream.Event> batch;
        synchronized (unsent) {
            unsent.addAll(EventStream.drain());
            batch = new ArrayList<>(unsent);
            // Cleared before the network call so the lock is not held during it. A concurrent
            // upload then sees only newer events.
            unsent.clear();
        }
        if (batch.isEmpty()) {
            return true;
        }
        Request request = new Request.Builder()
                .url(PreferencesHelper.getEventStreamUrl())
                .post(RequestBody.create(toJson(batch), JSON))
                .build();
        // try-with-resources closes the response and its body on every path.
        try (Response response = AppComponentProvider.getHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                Log.i(TAG, "sent " + batch.size() + " events");
                return true;
            }
            Log.w(TAG, "send failed: HTTP " + response.code());
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + e);
        }
        synchronized (unsent) {
            // Inserted at index 0, and the next upload appends newly drained events after them.
            // For example, a failed batch [a, b] plus a new event c is sent as [a, b, c].
            unsent.addAll(0, batch);
        }
        return false;
    }

    private static String toJson(List<EventStream.Event> batch) {
        try {
            JSONArray events = new JSONArray();
            for (EventStream.Event event : batch) {
                JSONObject params = new JSONObject();
                for (NameValuePair pair : event.params) {
                    // If a name repeats within one event, only its last value is kept.
                    params.put(pair.getName(), pair.getValue());
                }
                events.put(new JSONObject()
                        .put("target", event.target)
                        .put("context", event.context)
                        .put("urgent", event.urgent)
                        .put("params", params));
            }
            // The body has one "events" array, and each entry holds target, context, urgent and a
            // params object.
            return new JSONObject().put("events", events).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
