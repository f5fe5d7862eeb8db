/* Stand-in for the sign-in/identity host's protocol (the one ServiceLocator.identityProtocol()
 * returns): it keeps the attached activity and the last one-time code handed to it, and logs each
 * call under the tag "IdentityProtocol". No sign-in service is reached. */
package com.fenrotor.protocols.identity;

import android.app.Activity;
import android.util.Log;

public class IdentityProtocol {
    public static final String TAG = "IdentityProtocol";

    private Activity activity;
    private String lastOtp;

    public void attach(Activity activity) {
        this.activity = activity;
        Log.i(TAG, "attach " + activity.getClass().getSimpleName());
    }

    public void parseOtp(String code) {
        lastOtp = code;
        Log.i(TAG, "parseOtp " + code);
    }
}
