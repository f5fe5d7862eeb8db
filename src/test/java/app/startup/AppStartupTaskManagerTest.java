/*
 * Checks the start-up task manager's per-library load results and its timed task runner, whose
 * pool must keep working after a task throws.
 */
package app.startup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTaskManagerTest {
    private final AppStartupTaskManager tasks = AppStartupTaskManager.getInstance();

    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void libLoadFuturesAreSetOnceAwaitedAndRejectNull() {
        // The app's start preloads the libs; isLibLoaded waits for that outcome.
        assertTrue(tasks.isLibLoaded(NativeLib.ZSTD));
        // The first outcome wins: a later false doesn't change the loaded state.
        tasks.setLibLoaded(NativeLib.ZSTD, false);
        assertTrue(tasks.isLibLoaded(NativeLib.ZSTD));

        // A null library is rejected with a logged error; waiting on it reports false, and setting
        // it is ignored.
        assertFalse(tasks.isLibLoaded(null));
        assertTrue(logged("AppStartupTaskManager", "Error waiting for lib loaded: null is not a valid lib name"));
        tasks.setLibLoaded(null, true);
        assertTrue(logged("AppStartupTaskManager", "Error setting isLibLoaded: null is not a valid lib name"));
    }

    @Test
    public void runTimedLogsAThrownTaskAndThePoolGoesOn() throws Exception {
        // The thrown exception escapes to the pool thread's uncaught-exception handler.
        tasks.runTimed("failing_task", () -> {
            throw new IllegalStateException("boom");
        });
        CountDownLatch ran = new CountDownLatch(1);
        tasks.runTimed("next_task", ran::countDown);
        // A task submitted after the failing one still runs, within ten seconds.
        assertTrue(ran.await(10, TimeUnit.SECONDS));

        // One ten-second deadline covers both waits, since the logging happens on the pool thread.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!logged("AppStartupTaskManager", "Uncaught exception in thread AppStartupTaskManager-Tasks-")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(logged("AppStartupTaskManager", "Uncaught exception in thread AppStartupTaskManager-Tasks-"));
        while (!logged("LoggingProtocol", "timestamp next_task_end") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(logged("LoggingProtocol", "timestamp next_task_end"));
        // The failing task leaves no begin timestamp in the log, while the good task logs its end.
        assertFalse(logged("LoggingProtocol", "timestamp failing_task_begin"));
    }
}
