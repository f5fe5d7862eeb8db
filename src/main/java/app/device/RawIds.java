/*
 * Holds two literal raw resource IDs, plus one drawable ID copied from the generated R class when
 * the class initializes.
 */
package app.device;

import com.fenrotor.client.R;

public final class RawIds {
    public static int raw1 = 2131689472;
    public static int raw2 = 2131689474;
    public static int ic_shortcut_fallback = R.drawable.ic_shortcut_fallback;
}
