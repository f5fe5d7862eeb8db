/*
 * Checks how the previous process's exit records are filtered and converted for the engine, and
 * how labels are pulled from the ApplicationExitInfo text.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.system.OsConstants;

import com.fenrotor.engine.jni.model.ApplicationExitInfoCpp;
import com.fenrotor.gloop.Loader;
import com.fenrotor.universalapp.logging.LoggingProtocol;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PreviousExitReporterTest {

    @Test
    public void exitsOfThisAppBecomeEngineRecords() {
        // The native engine and the logging protocol must be set up before records can be built or
        // telemetry logged.
        Loader.get().load();
        LoggingProtocol.initialize();
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // A SIGKILL signal exit of the main process, pid 11.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setPid(11)
                .setProcessName("com.fenrotor.client").setReason(ApplicationExitInfo.REASON_SIGNALED)
                .setStatus(OsConstants.SIGKILL).setTimestamp(1_000).setDescription("killed").build());
        // A native crash in the app's separate :isolate process.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setPid(12)
                .setProcessName("com.fenrotor.client:isolate").setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(2_000).setDescription("isolated crash").build());

        List<ApplicationExitInfoCpp> records = PreviousExitReporter.getExitReasons(context);

        // Only the main-process exit becomes a record; the isolate's crash goes to the engine as a
        // telemetry event instead.
        assertEquals(1, records.size());
        ApplicationExitInfoCpp record = records.get(0);
        assertEquals(11, record.pid);
        assertEquals("SIGNALED", record.reason);
        // A signaled exit with SIGKILL is reported with subreason LOW_MEMORY.
        assertEquals("LOW_MEMORY", record.subreason);
        assertEquals("killed", record.description);
        // Engine calls are read from the log lines written under the EngineStub tag.
        List<String> engine = ShadowLog.getLogsForTag("EngineStub").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("logTelemetryEvent")).collect(Collectors.toList());
        assertEquals(1, engine.size());
        assertTrue(engine.get(0), engine.get(0).contains("eventName=SkipInferredCrashEvent"));
        assertTrue(engine.get(0), engine.get(0).contains("processName com.fenrotor.client:isolate"));
        assertTrue(engine.get(0), engine.get(0).contains("reason APP CRASH(NATIVE)"));
    }

    @Test
    public void parseExitFieldReadsTheLabelOrASentinel() {
        // The text follows the layout field=number (LABEL), and parseExitField returns the label
        // inside the parentheses.
        String info = "ApplicationExitInfo(pid=3 reason=10 (USER REQUESTED) subreason=0 (UNKNOWN) status=0)";
        assertEquals("USER REQUESTED", PreviousExitReporter.parseExitField(info, "reason"));
        assertEquals("UNKNOWN", PreviousExitReporter.parseExitField(info, "subreason"));
        // A field with no label of its own, and a string without the expected layout, each give a
        // fixed sentinel string rather than an exception.
        assertEquals("INVALID USE OF FUNCTION", PreviousExitReporter.parseExitField(info, "status"));
        assertEquals("APPLICATION EXIT INFO FORMAT CHANGED", PreviousExitReporter.parseExitField("reason=10 USER", "reason"));
    }
}
