/*
 * Tests the scheduled flag fetch worker against a SettingsServer that serves the mutable body
 * field, read on each request, so a test can change the response before running. setUp schedules
 * the unique fetch_flags work, so every test can check what a run does to that schedule through
 * scheduled(). run() executes a separate worker directly via TestListenableWorkerBuilder and
 * returns its Result. The cases covered are: a normal run caches settings and cancels the
 * schedule; a flag keeps it; a foreground skip; inactivity cancels it; and a failed fetch retries.
 * tearDown clears FeatureFlags, whose process-wide instance would otherwise carry loaded flags
 * into the next test.
 */
package com.fenrotor.client.scheduledwork;

import static com.fenrotor.client.startup.SettingsServer.SETTINGS;
import static com.fenrotor.client.startup.SettingsServer.logged;
import static com.fenrotor.client.startup.SettingsServer.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.device.PreferencesHelper;
import app.flags.FeatureFlags;

import com.fenrotor.client.startup.FlagCacheUtils;
import com.fenrotor.client.startup.SettingsServer;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlagFetchWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read by the server's lambda at request time, so assigning it in a test before run() changes
     * the response.
     */
    private String body = SETTINGS;
    private SettingsServer server;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = new SettingsServer(request -> settings(body).build()).pointAppAtIt(context);
        // Scheduling here gives every test the fetch_flags entry that scheduled() reads.
        FlagFetchWorker.schedule(context);
    }

    @After
    public void tearDown() {
        server.close();
        FeatureFlags.get().clear();
    }

    private WorkInfo scheduled() throws Exception {
        // Returns the first entry of the unique work, whose state reflects what a run did to the
        // schedule.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("fetch_flags").get().get(0);
    }

    private ListenableWorker.Result run() throws Exception {
        // Bounded at twenty seconds, so a stalled run fails instead of hanging.
        return TestListenableWorkerBuilder.from(context, FlagFetchWorker.class).build().startWork().get(20, TimeUnit.SECONDS);
    }

    @Test
    public void scheduledRunCachesFlagsAndStopsFutureRuns() throws Exception {
        WorkInfo work = scheduled();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // Constraints met and initial delay met let the test driver run the periodic work on the
        // synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());

        long deadline = System.currentTimeMillis() + 20_000;
        // Polls until the run has cancelled its own schedule or twenty seconds pass; the assertion
        // after the loop reports the state on timeout.
        while (scheduled().getState() != WorkInfo.State.CANCELLED && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(WorkInfo.State.CANCELLED, scheduled().getState());
        // The server's exact settings text is cached under flag_cache_settings.
        assertEquals(SETTINGS, PreferencesHelper.getKeyValues(context).getString("flag_cache_settings", null));
        assertNull(FlagCacheUtils.getVersionBCacheChannelMiss(context));
    }

    @Test
    public void keepsFutureRunsWhenBeginScheduledFlagFetch5IsTrue() throws Exception {
        // The flag value is the string True, capitalised, inside applicationSettings.
        body = "{\"applicationSettings\":{\"BeginScheduledFlagFetch5\":\"True\"}}";
        assertEquals(ListenableWorker.Result.success(), run());
        // A successful run leaves the schedule enqueued here, unlike the default response.
        assertEquals(WorkInfo.State.ENQUEUED, scheduled().getState());
    }

    @Test
    public void skipsInTheForegroundWhenItsFlagSaysSo() throws Exception {
        FeatureFlags.get().load(new JSONObject().put("SkipFlagFetchWorkerInForegroundEnabled", "true"), false);
        // The process lifecycle is a LifecycleRegistry, so the test can move it to STARTED and
        // make the app look foregrounded.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.setCurrentState(Lifecycle.State.STARTED);
        try {
            assertEquals(ListenableWorker.Result.success(), run());
        } finally {
            // Reset in finally, so a failed assertion does not leave later tests with a
            // foregrounded app.
            process.setCurrentState(Lifecycle.State.CREATED);
        }
        assertTrue(logged("event skip_flag_fetch_worker_app_foreground"));
        // The skipped run still reports success but caches nothing.
        assertNull(PreferencesHelper.getKeyValues(context).getString("flag_cache_settings", null));
    }

    @Test
    public void cancelsItselfAfterEightInactiveDays() throws Exception {
        PreferencesHelper.getPreferences(context).edit()
                .putLong("last_startup_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(9)).commit();
        // The inactive run fails, cancels the schedule and fetches nothing.
        assertEquals(ListenableWorker.Result.failure(), run());
        assertEquals(WorkInfo.State.CANCELLED, scheduled().getState());
        assertNull(PreferencesHelper.getKeyValues(context).getString("flag_cache_settings", null));
    }

    @Test
    public void retriesWhenNoSettingsCameBack() throws Exception {
        // With the server closed no settings come back; the run asks for a retry and the schedule
        // stays enqueued.
        server.close();
        assertEquals(ListenableWorker.Result.retry(), run());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled().getState());
    }
}
