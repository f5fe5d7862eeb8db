/*
 * Starts the real MainApplication in a fresh process against a local settings server and checks
 * what the start wires up. App writes the base domain, player host and flag URL into preferences
 * before super.onCreate, so the start reads them. The server is created in @BeforeClass, before
 * Robolectric builds the application for the first test, and is closed after the last one. The
 * tests check the derived config, the startup futures, the enqueued flag fetch, and that the
 * settings request is preceded by a HEAD prewarm.
 */
package com.fenrotor.client;

import static com.fenrotor.client.startup.SettingsServer.SETTINGS;
import static com.fenrotor.client.startup.SettingsServer.logged;
import static com.fenrotor.client.startup.SettingsServer.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.device.PreferencesHelper;
import app.startup.AppStartupTaskManager;
import app.startup.NativeLib;

import com.fenrotor.client.startup.ClientSettingsRequest;
import com.fenrotor.client.startup.SettingsServer;

import config.AppConfig;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start as a fresh process (surefire runs *ProcessTest classes each in a JVM of its own):
 * the settings point at a local server before MainApplication.onCreate runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartProcessTest.App.class)
public class AppStartProcessTest {
    /**
     * Static, so that App.onCreate, which Robolectric runs on an instance it builds itself, can
     * read the server's URL.
     */
    private static SettingsServer server;

    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            PreferencesHelper.getPreferences(this).edit()
                    .putString(PreferencesHelper.KEY_BASE_DOMAIN, "localhost")
                    .putString(PreferencesHelper.KEY_PLAYER_HOST, "web")
                    .putString(PreferencesHelper.KEY_FLAG_BASE_URL, server.baseUrl()).commit();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Every request, whatever its method or path, is answered with the same SETTINGS body.
        server = new SettingsServer(request -> settings(SETTINGS).build());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startWiresTheConfigAndStartsTheStartupTasks() throws Exception {
        // The base URL joins the player host and the base domain with a dot, over https.
        assertEquals("https://web.localhost", AppConfig.getInstance().getBaseUrl());
        assertEquals("api", AppConfig.getInstance().getApiHost());

        AppStartupTaskManager tasks = AppStartupTaskManager.getInstance();
        // Each startup future is given up to 10 seconds, so a stalled task fails the test instead
        // of hanging it.
        assertNotNull(tasks.appContext.get(10, TimeUnit.SECONDS));
        assertTrue(tasks.getLibState(NativeLib.ENGINE).get(10, TimeUnit.SECONDS));
        assertTrue(tasks.getLibState(NativeLib.ZSTD).get(10, TimeUnit.SECONDS));
        assertTrue(tasks.startupComplete.isDone());

        // Only the first work info is checked, and it must still be waiting in the queue.
        List<WorkInfo> fetch = WorkManager.getInstance(context).getWorkInfosForUniqueWork("fetch_flags").get();
        assertEquals(WorkInfo.State.ENQUEUED, fetch.get(0).getState());
        // The default of 0 would fail the check, so this also proves the start wrote the value
        // within the last minute.
        long startedAt = PreferencesHelper.getPreferences(context).getLong("last_startup_time", 0);
        assertTrue(System.currentTimeMillis() - startedAt < TimeUnit.MINUTES.toMillis(1));
    }

    @Test
    public void startPrewarmReleasesTheSettingsRequest() throws Exception {
        // The call runs on another thread with a 30-second limit, so a request that never returns
        // fails the test.
        ClientSettingsRequest.ClientSettings result = Executors.newSingleThreadExecutor()
                .submit(() -> ClientSettingsRequest.getClientSettings(context)).get(30, TimeUnit.SECONDS);
        assertEquals(SETTINGS, result.getSettingsString());
        // takeRequest returns requests in the order they arrived, so the HEAD prewarm must reach
        // the server before the GET.
        assertEquals("HEAD", server.server.takeRequest(1, TimeUnit.SECONDS).getMethod());
        assertEquals("GET", server.server.takeRequest(1, TimeUnit.SECONDS).getMethod());
        assertTrue(logged("counter tlsPreWarmSuccess"));
    }
}
