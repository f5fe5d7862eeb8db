/*
 * Holds one array resource ID in a public static field that any class can reassign.
 */
package app.device;

public final class ArrayIds {
    public static int array1 = 2130969829;
}
