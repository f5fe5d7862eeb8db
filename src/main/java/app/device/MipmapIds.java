/*
 * Keeps four consecutive mipmap resource IDs, each in a public static field that any class can
 * reassign.
 */
package app.device;

public final class MipmapIds {
    public static int mipmap1 = 2131623936;
    public static int mipmap2 = 2131623937;
    public static int mipmap3 = 2131623938;
    public static int mipmap4 = 2131623939;
}
