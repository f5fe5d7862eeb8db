/*
 * get creates the single instance on its first call, under the class lock, and returns that same
 * instance afterwards, so launchMillis is the time of that first call. Both values are
 * elapsed-realtime milliseconds, which count deep sleep. launchMillis minus processStartMillis is
 * the delay from process start to the first get.
 */
package util;

import android.os.Process;
import android.os.SystemClock;

/**
 * When this process started and when its launch first asked for this, both on the
 * elapsed-realtime clock; one per process, handed to the engine with its init params.
 */
public final class LaunchInfo {
    private static LaunchInfo instance;

    public final long processStartMillis;
    public final long launchMillis;

    private LaunchInfo(long processStartMillis, long launchMillis) {
        this.processStartMillis = processStartMillis;
        this.launchMillis = launchMillis;
    }

    public static synchronized LaunchInfo get() {
        if (instance == null) {
            instance = new LaunchInfo(Process.getStartElapsedRealtime(), SystemClock.elapsedRealtime());
        }
        return instance;
    }

    @Override
    public String toString() {
        return "LaunchInfo{processStartMillis=" + processStartMillis + ", launchMillis=" + launchMillis + "}";
    }
}
