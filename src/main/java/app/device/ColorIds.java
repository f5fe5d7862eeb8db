/*
 * Collects fifteen color resource IDs as public static non-final integers, which are read at
 * runtime rather than inlined, so any class can overwrite one and later readers see the change.
 */
package app.device;

/**
 * These fields are not final, so they are not constant expressions and cannot be used as case
 * labels in a switch statement.
 */
public final class ColorIds {
    public static int color1 = 2131099650;
    public static int color2 = 2131099654;
    public static int color3 = 2131099714;
    public static int color4 = 2131099715;
    public static int color5 = 2131099742;
    public static int color6 = 2131099743;
    public static int color7 = 2131099744;
    public static int color8 = 2131099745;
    public static int color9 = 2131099746;
    public static int color10 = 2131099802;
    public static int color11 = 2131099803;
    public static int color12 = 2131099804;
    public static int color13 = 2131099805;
    public static int color14 = 2131099806;
    public static int color15 = 2131100499;
}
