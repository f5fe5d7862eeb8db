/*
 * Keeps three literal style IDs and one style ID copied from R, all in reassignable static fields.
 */
package app.device;

import com.fenrotor.client.R;

public final class StyleIds {
    public static int style1 = 2131952287;
    public static int style2 = 2131952294;
    public static int style3 = 2131952299;

    public static int callingRing = R.style.callingRing;
}
