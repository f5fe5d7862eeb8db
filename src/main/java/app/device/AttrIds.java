/*
 * Exposes three consecutive attribute resource IDs as public static integers that any class can
 * reassign.
 */
package app.device;

public final class AttrIds {
    public static int attr1 = 2130772012;
    public static int attr2 = 2130772013;
    public static int attr3 = 2130772014;
}
