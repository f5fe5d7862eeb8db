package network;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Resolves a host ahead of its first request, so the lookup is already cached by then. */
public final class DnsPrewarmer {
    private static final String TAG = "DnsPrewarmer";
    private static final DnsPrewarmer INSTANCE = new DnsPrewarmer();

    private DnsPrewarmer() {}

    public static DnsPrewarmer getInstance() {
        return INSTANCE;
    }

    /** Blocking; a failed lookup is only logged. */
    public void prewarm(String host) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            Log.d(TAG, "Pre-warmed DNS for " + host + ", address count: " + addresses.length);
        } catch (UnknownHostException e) {
            Log.w(TAG, "Error pre-warming DNS for " + host + ": " + e);
        }
    }
}
