/*
 * Lazily created singleton that checks for root in the background, by looking for test-keys build
 * tags or an su binary at common paths, and stores the outcome for later isRooted calls. It also
 * maps the native running-architecture code to a CPU architecture value.
 */
package app.device;

import android.os.AsyncTask;
import android.os.Build;

import com.fenrotor.engine.jni.NativeSettingsInterface;

import java.io.File;

public class RootDetector {
    /**
     * Written only when detectRoot's task completes, so it reads false until then.
     */
    public boolean rooted = false;
    public static RootDetector instance;

    public final boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    public final boolean hasSuBinary() {
        String[] suPaths = new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
                "/su/bin/su"};

        // A SecurityException on one path is ignored and the scan moves on; the first path that
        // exists returns true at once.
        for (String path : suPaths) {
            try {
                if (!new File(path).exists()) continue;
                return true;
            } catch (SecurityException securityException) {}
        }
        return false;
    }

    public static RootDetector getInstance() {
        RootDetector current = instance;
        if (current != null) {
            return current;
        }
        // Locks only while no instance exists; the inner null check keeps two racing callers from
        // both creating one.
        synchronized (RootDetector.class) {
            if (instance == null) {
                instance = new RootDetector();
            }
        }
        return instance;
    }

    public boolean isRooted() {
        return this.rooted;
    }

    public void detectRoot(final RootCheckCallback callback) {
        AsyncTask<Void, Void, Boolean> detectSystemTask = new AsyncTask<Void, Void, Boolean>(){

            @Override
            public Boolean doInBackground(Void ... params) {
                return RootDetector.this.hasTestKeys() || RootDetector.this.hasSuBinary();
            }

            @Override
            public void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread, so the result is stored there after the
                // background check ends.
                RootDetector.this.rooted = result;
            }
        };
        detectSystemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public CpuArch getCpuArch() {
        return CpuArch.fromAbiCode(NativeSettingsInterface.getRunningArchitecture());
    }

    public interface RootCheckCallback {
    }

    public enum CpuArch {
        UNKNOWN,
        ARM32,
        ARM64,
        X86_64;


        /**
         * Code 1 falls through to ARM32, 2 is ARM64, 3 is X86_64, and any other value, such as 0,
         * is UNKNOWN.
         */
        public static CpuArch fromAbiCode(int abiCode) {
            switch (abiCode) {
                default: {
                    return UNKNOWN;
                }
                case 3: {
                    return X86_64;
                }
                case 2: {
                    return ARM64;
                }
                case 1: 
            }
            return ARM32;
        }

    }

}
