/*
 * Drives ClientSettingsRequest.getClientSettings against a local SettingsServer. Each server's
 * handler lambda builds every response from the incoming request. The tests then check the
 * returned ClientSettings, the requests the server recorded (read in order through takeGet) and
 * the counter lines found by logged. Every test calls pointAppAtIt(context) before
 * getClientSettings, and try-with-resources closes the server afterwards. SETTINGS is the expected
 * settings text. settings(...) returns a response builder that the tests extend with a body and
 * headers.
 */
package com.fenrotor.client.startup;

import static com.fenrotor.client.startup.SettingsServer.SETTINGS;
import static com.fenrotor.client.startup.SettingsServer.logged;
import static com.fenrotor.client.startup.SettingsServer.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fenrotor.client.startup.ClientSettingsRequest.ClientSettings;
import com.github.luben.zstd.Zstd;

import java.nio.charset.StandardCharsets;

import mockwebserver3.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientSettingsRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fetchGivesSettingsAndSignatureThenAConditionalCacheHit() throws Exception {
        // Compresses when asked for zstd; answers a matching If-None-Match with 304.
        try (SettingsServer server = new SettingsServer(request -> {
            // The 304 is returned only when If-None-Match equals the quoted ETag, quotes included.
            // The first call sends no such header and gets the full body. The second call sends
            // back the ETag from the first response, so it gets a bodiless 304 and must be
            // answered from the client's cached copy.
            if ("\"v1\"".equals(request.getHeaders().get("If-None-Match"))) {
                return new MockResponse.Builder().code(304).build();
            }
            // settings("") starts with an empty body, which body(zstd) replaces. "no-cache" lets
            // the client store the response but makes it revalidate, which is why the second call
            // reaches the server at all.
            Buffer zstd = new Buffer().write(Zstd.compress(SETTINGS.getBytes(StandardCharsets.UTF_8)));
            return settings("").body(zstd).addHeader("Content-Encoding", "zstd")
                    .addHeader("ETag", "\"v1\"").addHeader("Cache-Control", "no-cache").build();
        }).pointAppAtIt(context)) {
            ClientSettings first = ClientSettingsRequest.getClientSettings(context);
            assertEquals(SETTINGS, first.getSettingsString());
            assertEquals("sig-1", first.getSignature());
            assertEquals("true", first.getApplicationSettings().getString("FlagA"));
            assertEquals("zstd", server.takeGet().getHeaders().get("Accept-Encoding"));

            // The 304 carries none of the headers that settings(...) adds, so "sig-1" here can
            // only come from the cached first response.
            ClientSettings second = ClientSettingsRequest.getClientSettings(context);
            assertEquals(SETTINGS, second.getSettingsString());
            assertEquals("sig-1", second.getSignature());
            assertTrue(logged("counter client_settings_conditional_cache_hit"));
        }
    }

    @Test
    public void zstdFailureFallsBackToThePlainUrl() throws Exception {
        // Any target containing "zstd" gets a 500 and every other target gets the plain settings.
        // The two takeGet calls check the order: the "?encoding=zstd" request first, then the
        // retry on the bare path.
        try (SettingsServer server = new SettingsServer(request -> request.getTarget().contains("zstd")
                ? new MockResponse.Builder().code(500).build() : settings(SETTINGS).build()).pointAppAtIt(context)) {
            ClientSettings result = ClientSettingsRequest.getClientSettings(context);
            assertEquals(SETTINGS, result.getSettingsString());
            assertEquals("sig-1", result.getSignature());
            assertTrue(server.takeGet().getTarget().endsWith("?encoding=zstd"));
            assertEquals("/v1/settings/application", server.takeGet().getTarget());
        }
    }

    @Test
    public void ioFailureGivesEmptySettings() throws Exception {
        // The server is pointed at and then closed at once, so the request finds nothing
        // listening. The call still returns: empty strings and null application settings, not an
        // exception.
        new SettingsServer(request -> settings(SETTINGS).build()).pointAppAtIt(context).close();
        ClientSettings result = ClientSettingsRequest.getClientSettings(context);
        assertEquals("", result.getSettingsString());
        assertEquals("", result.getSignature());
        assertNull(result.getApplicationSettings());
    }

    @Test
    public void countsTheCdnCacheAndTheContentEncoding() throws Exception {
        // Each row holds an X-Cache value and a Content-Encoding. The lambda can't reassign a
        // captured local, so next[0] is the row counter: the first call gets row 0 and the second
        // gets row 1. A third call would index past the array.
        String[][] answers = {{"Hit from cloudfront", "dcz"}, {"TCP_REFRESH_MISS from a", "zstd"}};
        int[] next = {0};
        try (SettingsServer server = new SettingsServer(request -> {
            String[] answer = answers[next[0]++];
            // Only the "zstd" row is compressed. The first result is not asserted, only the
            // counters it logs. "no-store" keeps both responses out of the cache, so each call
            // reaches the server.
            Buffer body = new Buffer().write(answer[1].equals("zstd")
                    ? Zstd.compress(SETTINGS.getBytes(StandardCharsets.UTF_8)) : SETTINGS.getBytes(StandardCharsets.UTF_8));
            return settings("").body(body).addHeader("X-Cache", answer[0]).addHeader("Content-Encoding", answer[1])
                    .addHeader("Cache-Control", "no-store").build();
        }).pointAppAtIt(context)) {
            // "Hit from cloudfront" is expected to log both the hit counter and the cloudfront
            // counter, and "dcz" the dictionary counter.
            ClientSettingsRequest.getClientSettings(context);
            assertTrue(logged("counter client_settings_cdn_hit"));
            assertTrue(logged("counter client_settings_cdn_cloudfront"));
            assertTrue(logged("counter client_settings_dictionary_compressed"));
            assertFalse(logged("counter client_settings_cdn_akamai"));

            // Logged counters build up across the test, so the akamai counter (false before, true
            // now) must come from this second response. "TCP_REFRESH_MISS" counts as a miss, not a
            // refresh hit.
            assertEquals(SETTINGS, ClientSettingsRequest.getClientSettings(context).getSettingsString());
            assertTrue(logged("counter client_settings_cdn_miss"));
            assertTrue(logged("counter client_settings_cdn_akamai"));
            assertTrue(logged("counter client_settings_zstd_compressed"));
            assertFalse(logged("counter client_settings_cdn_refresh_hit"));
        }
    }

    @Test
    public void parseApplicationSettingsNeedsAnObjectUnderItsKey() throws Exception {
        // Only a JSON object under "applicationSettings" is returned. A missing key, a string
        // value or text that isn't JSON all give null rather than throwing.
        assertEquals("1", ClientSettings.parseApplicationSettings("{\"applicationSettings\":{\"A\":\"1\"}}").getString("A"));
        assertNull(ClientSettings.parseApplicationSettings("{\"other\":{}}"));
        assertNull(ClientSettings.parseApplicationSettings("{\"applicationSettings\":\"text\"}"));
        assertNull(ClientSettings.parseApplicationSettings("not json"));
    }
}
