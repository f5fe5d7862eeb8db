/* Stand-in for the RTC (voice chat) audio host, which cannot run here: it keeps the activity it is
 * attached to and logs attach and dispose under the tag "RtcAudioManager". No audio is routed. */
package audio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class RtcAudioManager {
    public static final String TAG = "RtcAudioManager";

    private final Context context;
    private Activity activity;

    public RtcAudioManager(Context context) {
        this.context = context;
    }

    public void attach(Activity activity) {
        this.activity = activity;
        Log.i(TAG, "attach " + activity.getClass().getSimpleName());
    }

    public void dispose() {
        Log.i(TAG, "dispose");
        activity = null;
    }
}
