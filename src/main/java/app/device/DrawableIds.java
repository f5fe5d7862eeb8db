/*
 * Lists twenty-eight drawable resource IDs as public static integers. None is final, so callers
 * read the current value on each access, and an assignment from any class changes it for every
 * later reader. Because they are not constant expressions, none of them can appear as a switch
 * case label.
 */
package app.device;

public final class DrawableIds {
    /**
     * Field numbering does not follow value order: drawable1 and drawable2 hold the two largest
     * values, one above drawable28's 2131231047, while drawable3 through drawable28 rise steadily
     * from the smallest value.
     */
    public static int drawable1 = 2131231048;
    public static int drawable2 = 2131231049;
    public static int drawable3 = 2131230840;
    public static int drawable4 = 2131230856;
    public static int drawable5 = 2131230899;
    public static int drawable6 = 2131230900;
    public static int drawable7 = 2131230901;
    public static int drawable8 = 2131230909;
    public static int drawable9 = 2131230910;
    public static int drawable10 = 2131230913;
    public static int drawable11 = 2131230919;
    public static int drawable12 = 2131230991;
    public static int drawable13 = 2131231019;
    public static int drawable14 = 2131231020;
    public static int drawable15 = 2131231031;
    public static int drawable16 = 2131231035;
    public static int drawable17 = 2131231036;
    public static int drawable18 = 2131231037;
    public static int drawable19 = 2131231038;
    public static int drawable20 = 2131231039;
    public static int drawable21 = 2131231040;
    public static int drawable22 = 2131231041;
    public static int drawable23 = 2131231042;
    public static int drawable24 = 2131231043;
    public static int drawable25 = 2131231044;
    public static int drawable26 = 2131231045;
    public static int drawable27 = 2131231046;
    public static int drawable28 = 2131231047;
}
