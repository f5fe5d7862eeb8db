/*
 * Keeps a single boolean resource ID in a public static field that any class can reassign.
 */
package app.device;

public final class BoolIds {
    public static int bool1 = 2131034119;
}
