/*
 * Serves client settings from a MockWebServer bound to the loopback address. A test points the app
 * at it with pointAppAtIt, answers each GET through the function given to the constructor, and
 * reads back what the app asked for with takeGet. HEAD requests are answered inside the server and
 * skipped when requests are read back, so a test sees only the GETs.
 */
package com.fenrotor.client.startup;

import android.content.Context;

import app.device.PreferencesHelper;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.robolectric.shadows.ShadowLog;

/**
 * A local client settings server (127.0.0.1) that answers each GET through a function; a HEAD (the
 * start's pre-warm) gets an empty 200.
 */
public final class SettingsServer implements Closeable {
    /**
     * A minimal settings body holding one flag, FlagA, set to true.
     */
    public static final String SETTINGS = "{\"applicationSettings\":{\"FlagA\":\"true\"}}";
    public final MockWebServer server = new MockWebServer();

    public SettingsServer(Function<RecordedRequest, MockResponse> answer) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A default MockResponse is an empty 200, so HEAD requests never reach the test's
                // function.
                return "HEAD".equals(request.getMethod()) ? new MockResponse.Builder().build() : answer.apply(request);
            }
        });
        // Port 0 lets the system pick a free port, which baseUrl reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Points the app's client settings server (its flag base URL setting) here. */
    public SettingsServer pointAppAtIt(Context context) {
        PreferencesHelper.getPreferences(context).edit()
                .putString(PreferencesHelper.KEY_FLAG_BASE_URL, baseUrl()).commit();
        return this;
    }

    public static MockResponse.Builder settings(String body) {
        // Adds a signature header with a fixed value to the given body.
        return new MockResponse.Builder().body(body).addHeader("X-Signature-Ed25519", "sig-1");
    }

    /** The next GET the server received: a start's pre-warm HEAD is skipped. */
    public RecordedRequest takeGet() throws InterruptedException {
        RecordedRequest request;
        do {
            // Each wait lasts up to 10 seconds, and a null on timeout ends the loop and is
            // returned.
            request = server.takeRequest(10, TimeUnit.SECONDS);
        } while (request != null && "HEAD".equals(request.getMethod()));
        return request;
    }

    public static boolean logged(String message) {
        // The whole message must match exactly under the LoggingProtocol tag.
        return ShadowLog.getLogsForTag("LoggingProtocol").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Override
    public void close() {
        server.close();
    }
}
