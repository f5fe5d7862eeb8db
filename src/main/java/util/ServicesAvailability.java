/*
 * Checks for Google Play services by asking the application's PackageManager for that package's
 * info. It counts as available only when the package is installed and enabled.
 */
package util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fenrotor.client.MainApplication;

/** Whether Google Play services is installed and enabled on this device. */
public final class ServicesAvailability {
    public static final String SERVICES_PACKAGE = "com.google.android.gms";

    private ServicesAvailability() {}

    public static boolean isAvailable() {
        try {
            ApplicationInfo info = MainApplication.getAppContext().getPackageManager()
                    .getApplicationInfo(SERVICES_PACKAGE, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed throws NameNotFoundException, which maps to false.
            return false;
        }
    }
}
