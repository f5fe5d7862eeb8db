/* Stand-in for the ads host (the ads SDK), which cannot run here: it keeps the activity it is
 * attached to and logs attach and detach under the tag "AdsHelper". No ad is shown. */
package ads;

import android.app.Activity;
import android.util.Log;

public class AdsHelper {
    public static final String TAG = "AdsHelper";

    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
        Log.i(TAG, "attach " + activity.getClass().getSimpleName());
    }

    public void detach() {
        Log.i(TAG, "detach");
        activity = null;
    }
}
