/* Stand-in for FMOD's Java side (org.fmod.FMOD of the FMOD audio engine), which is not served:
 * init keeps the context and logs under the tag "FMOD". No audio output is set up. */
package org.fmod;

import android.content.Context;
import android.util.Log;

public final class FMOD {
    private static Context context;

    private FMOD() {}

    public static void init(Context context) {
        FMOD.context = context.getApplicationContext();
        Log.i("FMOD", "init");
    }
}
