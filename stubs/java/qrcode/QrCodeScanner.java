/* Stand-in for the QR code scanning host (a camera scanner shown in the activity's content view),
 * which cannot run here: each scan request is logged under the tag "QrCodeScanner" and ends
 * without a code. */
package qrcode;

import android.app.Activity;
import android.util.Log;

public final class QrCodeScanner {
    public static final String TAG = "QrCodeScanner";

    private QrCodeScanner() {}

    public static void scan(Activity activity, int containerViewId) {
        Log.i(TAG, "scan in view " + containerViewId + ": no camera here, no code");
    }
}
