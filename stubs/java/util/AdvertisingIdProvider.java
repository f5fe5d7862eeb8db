/* Stand-in for the advertising id host (the device's advertising id service), which cannot run
 * here: there is no advertising id, so it answers null, as the service does when the id is off. */
package util;

public final class AdvertisingIdProvider {
    private AdvertisingIdProvider() {}

    public static String getAdvertisingId() {
        return null;
    }
}
