/*
 * Stores six dimension resource IDs in public static fields that any class can reassign at
 * runtime, so every read returns the current value.
 */
package app.device;

public final class DimenIds {
    public static int dimen1 = 2131165279;
    public static int dimen2 = 2131165745;
    public static int dimen3 = 2131165746;
    public static int dimen4 = 2131166004;
    public static int dimen5 = 2131166007;
    public static int dimen6 = 2131166014;
}
