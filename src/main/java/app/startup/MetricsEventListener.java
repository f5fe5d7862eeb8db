/*
 * Timestamps OkHttp call and connection steps and counts outcomes that other code reports, keeping
 * both in lists guarded by the instance's monitor. OkHttp's callbacks and the on* counters append
 * to those lists. startPreWarmWait and endPreWarmWait turn two clock readings into one duration.
 * report copies everything and resets under the lock, then logs outside it. A reused pooled
 * connection makes OkHttp skip the DNS and connect callbacks, so a report may hold only callStart
 * and callEnd.
 */
package app.startup;

import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.fenrotor.universalapp.logging.LoggingProtocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;

/**
 * Collects the client settings request's metrics: the time of each call and connection step, the
 * cache and CDN outcomes counted by ClientSettingsRequest, and how long the request waited for the
 * pre-warmed connection. report() sends them through LoggingProtocol (names start with
 * "client_settings_") and starts over.
 */
public class MetricsEventListener extends EventListener {
    private static final String PREFIX = "client_settings_";

    /**
     * Kept in recording order; a repeated name stays as a separate entry.
     */
    private final List<Pair<String, Long>> events = new ArrayList<>();
    private final List<String> counters = new ArrayList<>();
    /**
     * -1 means no wait is in progress; -1 in preWarmWaitMillis means none was measured, so report
     * logs nothing for it.
     */
    private long preWarmWaitStart = -1;
    private long preWarmWaitMillis = -1;

    /** Keeps one named timestamp (SystemClock.elapsedRealtime) for the next report. */
    public void recordEvent(Pair<String, Long> timestamp) {
        synchronized (this) {
            events.add(timestamp);
        }
    }

    private void record(String name) {
        recordEvent(Pair.create(name, SystemClock.elapsedRealtime()));
    }

    private synchronized void count(String name) {
        counters.add(name);
    }

    /**
     * Also drops a wait still in progress, so an endPreWarmWait after a report measures nothing.
     */
    public synchronized void reset() {
        events.clear();
        counters.clear();
        preWarmWaitStart = -1;
        preWarmWaitMillis = -1;
    }

    public void report() {
        List<Pair<String, Long>> reportedEvents;
        List<String> reportedCounters;
        long waited;
        // Copying and resetting in one locked step means nothing recorded between them is lost.
        // The logging below runs outside the lock, so it does not hold up OkHttp's callback
        // threads.
        synchronized (this) {
            reportedEvents = new ArrayList<>(events);
            reportedCounters = new ArrayList<>(counters);
            waited = preWarmWaitMillis;
            reset();
        }
        for (Pair<String, Long> event : reportedEvents) {
            LoggingProtocol.logTimestamp(PREFIX + event.first, event.second);
        }
        // Each occurrence is logged separately: two cdn_miss counts give two logCounter calls.
        for (String counter : reportedCounters) {
            LoggingProtocol.logCounter(PREFIX + counter);
        }
        // A wait of zero milliseconds is still logged; only the -1 sentinel is skipped.
        if (waited >= 0) {
            LoggingProtocol.logValue(PREFIX + "prewarm_wait_ms", waited);
        }
    }

    /**
     * A second call before endPreWarmWait restarts the measurement.
     */
    public synchronized void startPreWarmWait() {
        preWarmWaitStart = SystemClock.elapsedRealtime();
    }

    /** Without a startPreWarmWait before it, nothing is measured. */
    public synchronized void endPreWarmWait() {
        if (preWarmWaitStart >= 0) {
            // Example: started at 1000 and ended at 1250, this logs
            // client_settings_prewarm_wait_ms as 250.
            preWarmWaitMillis = SystemClock.elapsedRealtime() - preWarmWaitStart;
            // Clearing the start makes a second endPreWarmWait keep the first measurement.
            preWarmWaitStart = -1;
        }
    }

    public void onConditionalCacheHit() {
        count("conditional_cache_hit");
    }

    public void onCacheHit() {
        count("cache_hit");
    }

    public void onNetworkResponse() {
        count("network_response");
    }

    public void onDictionaryCompressed() {
        count("dictionary_compressed");
    }

    public void onZstdCompressed() {
        count("zstd_compressed");
    }

    public void onCdnHit() {
        count("cdn_hit");
    }

    public void onCdnRefreshHit() {
        count("cdn_refresh_hit");
    }

    public void onCdnMiss() {
        count("cdn_miss");
    }

    public void onCloudFrontCdn() {
        count("cdn_cloudfront");
    }

    public void onAkamaiCdn() {
        count("cdn_akamai");
    }

    @Override
    public void callStart(@NonNull Call call) {
        record("callStart");
    }

    @Override
    public void dnsStart(@NonNull Call call, @NonNull String domainName) {
        record("dnsStart");
    }

    @Override
    public void dnsEnd(@NonNull Call call, @NonNull String domainName, @NonNull List<InetAddress> inetAddressList) {
        record("dnsEnd");
    }

    @Override
    public void connectStart(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy) {
        record("connectStart");
    }

    @Override
    public void secureConnectStart(@NonNull Call call) {
        record("secureConnectStart");
    }

    @Override
    public void secureConnectEnd(@NonNull Call call, Handshake handshake) {
        record("secureConnectEnd");
    }

    @Override
    public void connectEnd(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, Protocol protocol) {
        record("connectEnd");
    }

    @Override
    public void callEnd(@NonNull Call call) {
        record("callEnd");
    }
}
