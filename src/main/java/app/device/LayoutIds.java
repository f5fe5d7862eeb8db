/*
 * Holds layout resource IDs: thirty-two literal values and two taken from the generated R class.
 * All fields are public, static and non-final, so every read sees the current value and any class
 * can replace one.
 */
package app.device;

import com.fenrotor.client.R;

public final class LayoutIds {
    /**
     * layout1 to layout6 hold the highest literal values. The sequence restarts lower at layout7
     * and climbs steadily to layout32, whose value 2131493012 sits one below layout1's 2131493013.
     */
    public static int layout1 = 2131493013;
    public static int layout2 = 2131493014;
    public static int layout3 = 2131493016;
    public static int layout4 = 2131493017;
    public static int layout5 = 2131493025;
    public static int layout6 = 2131493027;
    public static int layout7 = 2131492893;
    public static int layout8 = 2131492894;
    public static int layout9 = 2131492895;
    public static int layout10 = 2131492897;
    public static int layout11 = 2131492898;
    public static int layout12 = 2131492899;
    public static int layout13 = 2131492927;
    public static int layout14 = 2131492931;
    public static int layout15 = 2131492932;
    public static int layout16 = 2131492933;
    public static int layout17 = 2131492934;
    public static int layout18 = 2131492935;
    public static int layout19 = 2131492936;
    public static int layout20 = 2131492937;
    public static int layout21 = 2131492938;
    public static int layout22 = 2131492942;
    public static int layout23 = 2131492944;
    public static int layout24 = 2131493000;
    public static int layout25 = 2131493005;
    public static int layout26 = 2131493006;
    public static int layout27 = 2131493007;
    public static int layout28 = 2131493008;
    public static int layout29 = 2131493009;
    public static int layout30 = 2131493010;
    public static int layout31 = 2131493011;
    public static int layout32 = 2131493012;

    /**
     * notificationStream and activity_game are read from R when the class initializes. Unlike the
     * literal entries above, they follow layout renumbering across builds.
     */
    public static int notificationStream = R.layout.notification_stream;
    public static int activity_game = R.layout.activity_game;
}
