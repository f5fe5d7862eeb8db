/*
 * Checks root detection from Build tags, the CPU architecture the engine reports, and how engine
 * ABI codes map to CpuArch values.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.fenrotor.gloop.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {
    private static boolean detect() throws InterruptedException {
        // the check runs on the AsyncTask pool; its result is posted to the main looper
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Takes the pool's completed-task count, so the loop below can tell when the detection
        // task has finished.
        long done = pool.getCompletedTaskCount();
        RootDetector detector = new RootDetector();
        detector.detectRoot(new RootDetector.RootCheckCallback() {});
        // The count rises once a task on the pool finishes. The result is then delivered by idling
        // the main looper, before isRooted is read.
        while (pool.getCompletedTaskCount() == done) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return detector.isRooted();
    }

    @Test
    public void testKeysBuildIsRootedAndReleaseKeysIsNot() throws Exception {
        ShadowBuild.setTags("release-keys");
        // Release-keys tags count as not rooted; tags containing test-keys count as rooted.
        assertFalse(detect());
        ShadowBuild.setTags("dev,test-keys");
        assertTrue(detect());
    }

    @Test
    public void cpuArchComesFromTheEngine() {
        Loader.get().load();
        String arch = System.getProperty("os.arch");
        // The engine runs on the test host, so the expected value follows the JVM's os.arch:
        // aarch64 gives ARM64, amd64 or x86_64 gives X86_64, and anything else gives UNKNOWN.
        RootDetector.CpuArch expected = arch.equals("aarch64") ? RootDetector.CpuArch.ARM64
                : arch.equals("amd64") || arch.equals("x86_64") ? RootDetector.CpuArch.X86_64
                : RootDetector.CpuArch.UNKNOWN;
        assertEquals(expected, RootDetector.getInstance().getCpuArch());
    }

    @Test
    public void abiCodes() {
        assertEquals(RootDetector.CpuArch.UNKNOWN, RootDetector.CpuArch.fromAbiCode(0));
        assertEquals(RootDetector.CpuArch.ARM32, RootDetector.CpuArch.fromAbiCode(1));
        assertEquals(RootDetector.CpuArch.ARM64, RootDetector.CpuArch.fromAbiCode(2));
        assertEquals(RootDetector.CpuArch.X86_64, RootDetector.CpuArch.fromAbiCode(3));
        // Codes 1 to 3 map to ARM32, ARM64 and X86_64; 0 and any code past 3 give UNKNOWN.
        assertEquals(RootDetector.CpuArch.UNKNOWN, RootDetector.CpuArch.fromAbiCode(4));
    }
}
