/*
 * Fetches the client settings JSON and its Ed25519 signature header with a blocking OkHttp call,
 * sharing one connection pool, one 2 MB disk cache and one lazily built base client across calls.
 * The base client carries PreWarmEventListener, which settles the one-time connectionWarm future
 * when a connection on it fails, is acquired or is released. getClientSettings waits on that
 * future before its own request. Each fetch derives a client from the base one, adding metrics,
 * the cache, optional zstd interceptors and a freshly built system-default TLS factory. It then
 * runs the request, retrying once without zstd on failure, reports metrics and drops the TLS
 * factory. Cache, CDN and compression outcomes are counted on cacheMetrics from response headers.
 */
package com.fenrotor.client.startup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.compression.ZstdDictionaryInterceptor;
import app.compression.ZstdInterceptor;
import app.device.PreferencesHelper;
import logging.Logger;
import app.network.RequestTracker;
import app.network.SharedHttpResources;

import com.fenrotor.universalapp.logging.LoggingProtocol;

import app.startup.CollectionUtils;
import app.startup.MetricsEventListener;
import app.startup.NativeLib;
import app.startup.AppStartupTaskManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.util.concurrent.SettableFuture;

/**
 * Gets the client settings JSON over HTTP using a shared client with a disk cache.
 *
 * The call is blocking, to be wrapped inside a threaded call.
 *
 * {@link #getClientSettings(Context)} returns the settings string and its signature;
 * the settings string is parseable to a JSONObject.  This is used
 * to retrieve flag values
 *
 */
public class ClientSettingsRequest
{
    private static final String TAG = "ClientSettingsRequest";
    private static final String SIGNATURE_HEADER = "X-Signature-Ed25519";

    // Up to 2 mb.
    private static final int kMaxCacheSize = 2 * 1024 * 1024;
    /**
     * Created once by getCache and reused for every later fetch, so the cache directory of the
     * first Context passed is the one used.
     */
    private static Cache httpCache;
    /**
     * Built once by getHttpClient; per-fetch clients are derived from it with newBuilder, and its
     * only listener is the pre-warm one.
     */
    private static OkHttpClient httpClient;
    // Metrics collecting
    private static final MetricsEventListener cacheMetrics = new MetricsEventListener();

    /**
     * Separate locks let cache, client and TLS setup proceed without blocking one another.
     */
    private static final Object cacheLock = new Object();
    private static final Object clientLock = new Object();
    private static final Object sslLock = new Object();

    /**
     * Rebuilt by initSsl and cleared by clearSslFactory after every fetch, so each fetch gets a
     * new TLS context unless setup has failed.
     */
    private static SSLSocketFactory sslSocketFactory;
    private static X509TrustManager trustManager;
    /**
     * Once true, initSsl never retries and clients keep OkHttp's default TLS setup.
     */
    private static boolean sslSetupFailed;

    /**
     * Settles connectionWarm from the base client's connection events and keeps only
     * connection-setup timings. A SettableFuture accepts only its first value, so whichever of
     * failure, acquisition or release happens first decides the outcome.
     */
    private static class PreWarmEventListener extends MetricsEventListener
    {
        // Only connection setup events are recorded for the pre-warm connection.
        private static final Set<String> TRACKED_EVENTS = CollectionUtils.setOf(
            "dnsStart", "dnsEnd", "connectStart", "secureConnectStart", "secureConnectEnd", "connectEnd");

        @Override
        public void connectFailed(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, Protocol protocol, @NonNull IOException ioe)
        {
            ClientSettingsRequest.getConnectionWarm().set(Boolean.FALSE);
        }

        @Override
        public void recordEvent(Pair<String, Long> timestamp)
        {
            // Filters by event name: "dnsStart" is kept, while request or response events are
            // dropped.
            if (TRACKED_EVENTS.contains(timestamp.first))
            {
                super.recordEvent(timestamp);
            }
        }

        @Override
        public void connectionReleased(@NonNull Call call, @NonNull Connection connection)
        {
            // A released connection goes back to the shared pool, where a later fetch can reuse
            // it.
            ClientSettingsRequest.getConnectionWarm().set(Boolean.TRUE);
        }

        @Override
        public void connectionAcquired(@NonNull Call call, @NonNull Connection connection)
        {
            // An HTTP/2 connection counts as warm as soon as it is acquired; other protocols count
            // only on release.
            if (connection.protocol() == Protocol.HTTP_2)
            {
                ClientSettingsRequest.getConnectionWarm().set(Boolean.TRUE);
            }
        }
    }

    private static final PreWarmEventListener preWarmListener = new PreWarmEventListener();

    /**
     * Written by configureZstd on each fetch and read by executeRequest to pick the URL and decide
     * on a retry; being static, it is shared by concurrent fetches.
     */
    @SuppressWarnings("java:S2696") // Valid use of static variable
    private static boolean zstdEnabled = false;

    /**
     * Holds the first URL returned by getFlagUrl for the life of the process; awaitPreWarm
     * compares it with the current base URL.
     */
    @SuppressWarnings("java:S2696") // Valid use of static variable
    private static final AtomicReference<String> flagUrl = new AtomicReference<>(null);

    /**
     * Completed once and never reset, so after the first outcome every later wait returns at once
     * with that same value.
     */
    @SuppressWarnings("java:S2696") // Valid use of static variable
    private static final SettableFuture<Boolean> connectionWarm = SettableFuture.create();

    static SettableFuture<Boolean> getConnectionWarm()
    {
        return connectionWarm;
    }

    /**
     * Settles the wait as failed so awaitPreWarm stops blocking; it has no effect if the future
     * already holds a value.
     */
    public static void onPreWarmFailed()
    {
        Logger.info(TAG, "Pre-warm connection failed");
        connectionWarm.set(Boolean.FALSE);
    }

    /**
     * Order matters: initSsl must run before the factory is read into the builder, awaitPreWarm
     * before the request so a pooled connection can be reused, and clearSslFactory only after the
     * request. Returns empty settings when the request throws IOException.
     */
    public static ClientSettings getClientSettings(Context context)
    {
        Cache cache = getCache(context);
        initSsl();

        // The derived client replaces the base client's listener with cacheMetrics, so pre-warm
        // tracking does not see this request.
        OkHttpClient.Builder builder = getHttpClient().newBuilder()
            .eventListener(cacheMetrics)
            .cache(cache);
        configureZstd(builder);
        if ((sslSocketFactory != null) && (trustManager != null))
        {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }
        OkHttpClient client = builder.build();

        awaitPreWarm();

        final ClientSettings clientSettings = executeRequest(client);

        cacheMetrics.report();
        clearSslFactory();
        return clientSettings;
    }

    private static void configureZstd(OkHttpClient.Builder builder)
    {
        // Reset first so a fetch without the native library never keeps a true left by an earlier
        // fetch.
        zstdEnabled = false;
        if (AppStartupTaskManager.getInstance().isLibLoaded(NativeLib.ZSTD))
        {
            builder.addInterceptor(new ZstdInterceptor());
            builder.addInterceptor(new ZstdDictionaryInterceptor());
            zstdEnabled = true;
        }
        // Same pool as the base client, so connections opened by either can be reused by the
        // other.
        builder.connectionPool(SharedHttpResources.get());
    }

    public static Cache getCache(Context context)
    {
        synchronized (cacheLock)
        {
            if (httpCache == null)
            {
                // 2 * 1024 * 1024 = 2,097,152 bytes, stored in the app's cache directory.
                httpCache = new Cache(context.getCacheDir(), kMaxCacheSize);
            }
            return httpCache;
        }
    }

    public static OkHttpClient getHttpClient()
    {
        synchronized (clientLock)
        {
            if (httpClient == null)
            {
                // Clears recorded timings before the listener is attached to the new client.
                preWarmListener.reset();
                OkHttpClient.Builder builder = new OkHttpClient.Builder().eventListener(preWarmListener);
                builder.connectionPool(SharedHttpResources.get());
                // The TLS factory is applied only if initSsl had already succeeded when the client
                // is first built; factories built later never reach this client.
                if ((sslSocketFactory != null) && (trustManager != null))
                {
                    builder.sslSocketFactory(sslSocketFactory, trustManager);
                }
                httpClient = builder.build();
            }
            return httpClient;
        }
    }

    private static void awaitPreWarm()
    {
        try
        {
            // Skips the wait when getFlagUrl was never called or its remembered URL no longer
            // begins with the current base URL.
            String current = flagUrl.get();
            if ((current == null) || !current.startsWith(PreferencesHelper.getFlagBaseUrl()))
            {
                Logger.info(
                    TAG, "Not waiting for connection, as flag URL has changed: " + PreferencesHelper.getFlagBaseUrl());
                return;
            }

            cacheMetrics.startPreWarmWait();
            // Integer.MAX_VALUE ms is about 24.8 days, so in practice this blocks until the future
            // is settled or the thread is interrupted.
            final Boolean isConnected = connectionWarm.get(
                Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
            // Success records the counter and reports pre-warm timings; false only ends the wait.
            if (isConnected)
            {
                LoggingProtocol.logCounter("tlsPreWarmSuccess");
                preWarmListener.report();
            }
        }
        catch (TimeoutException | InterruptedException | ExecutionException e)
        {
            Logger.warn(TAG, "Timed out waiting to establish connection: " + e);
        }
        finally
        {
            // Runs on every path, including the early return, so the wait timing is always closed.
            cacheMetrics.endPreWarmWait();
        }
    }

    public static void initSsl()
    {
        synchronized (sslLock)
        {
            if (sslSetupFailed)
            {
                return;
            }

            if ((sslSocketFactory == null) || (trustManager == null))
            {
                try
                {
                    // Find the system default X509TrustManager and use the default SSLFactory from it
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the platform's default trusted
                    // certificates.
                    factory.init((KeyStore)null);
                    TrustManager[] trustManagers = factory.getTrustManagers();
                    for (TrustManager t: trustManagers)
                    {
                        if (trustManagers[0] instanceof X509TrustManager)
                        {
                            trustManager = (X509TrustManager)t;
                            break;
                        }
                    }
                    // Throws when no X509TrustManager was assigned; the catch below treats this
                    // like the other setup errors.
                    if (trustManager == null)
                    {
                        throw new IllegalStateException(
                            "Could not find X509TrustManager in TrustManagerFactory");
                    }
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, new TrustManager[] {trustManager}, null);
                    sslSocketFactory = ctx.getSocketFactory();
                }
                catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IllegalStateException e)
                {
                    Logger.error(TAG, "Error initializing the SSL Socket Factory: " + e.getLocalizedMessage(), e);
                    // If we cannot set up our own SSLSocketFactory, disable. No retries.
                    sslSetupFailed = true;
                    // Both are cleared together because callers use the factory only when both are
                    // non-null.
                    sslSocketFactory = null;
                    trustManager = null;
                }
            }
        }
    }

    @NonNull
    private static String readBody(Response response) throws IOException
    {
        // Returns "" for a missing response or body, which later parses to null settings.
        if (response == null)
        {
            return "";
        }

        ResponseBody responseBody = response.body();
        if (responseBody == null)
        {
            return "";
        }

        // string() reads the whole body into memory and may throw IOException, which
        // executeRequest turns into empty settings.
        return responseBody.string();
    }

    private static ClientSettings executeRequest(OkHttpClient client)
    {
        // The URL variant depends on zstdEnabled, set by configureZstd just before.
        Call call = client.newCall(ClientSettingsRequest.buildRequest(PreferencesHelper.getFlagUrl(zstdEnabled)));

        // try-with-resources closes the response; trackCacheHeaders counts cache and CDN outcomes
        // before the body is read.
        try (var response = ClientSettingsRequest.trackCacheHeaders(call.execute()))
        {
            // Retries only when zstd was in use and the first response is missing or outside
            // 200–299; the metrics reset drops the first attempt's counts so the report reflects
            // only the retry. Without zstd, a failed response is returned as is.
            if (ClientSettingsRequest.zstdEnabled &&
                ((response == null) || !response.isSuccessful()))
            {
                // If zstd, but fails to connect via zstd, retry without zstd.
                cacheMetrics.reset();
                try (var retryResponse = ClientSettingsRequest.trackCacheHeaders(
                    client.newCall(ClientSettingsRequest.buildRequest(PreferencesHelper.getFlagUrl(false))).execute()))
                {
                    return new ClientSettings(
                        readBody(retryResponse),
                        retryResponse.header(SIGNATURE_HEADER, ""));
                }
            }

            // A missing signature header yields "".
            return new ClientSettings(readBody(response), response.header(SIGNATURE_HEADER, ""));
        }
        catch (IOException ex)
        {
            // Any I/O failure, including one during the retry, yields empty settings, whose
            // application settings parse to null.
            return new ClientSettings("", "");
        }
        finally
        {
            // Runs once per call whatever the outcome, including the retry path.
            RequestTracker.getInstance().onRequestFinished();
        }
    }

    /**
     * Returns the same response so it can wrap call.execute() inline.
     */
    private static Response trackCacheHeaders(Response response)
    {
        if (response == null)
        {
            return null;
        }

        // cacheResponse() together with a 304 from networkResponse() counts as a conditional cache
        // hit. cacheResponse() alone counts as a plain hit. Only a successful networkResponse()
        // counts as a network response.
        if ((response.cacheResponse() != null) && (response.networkResponse() != null) && (response.networkResponse().code() == 304))
        {
            cacheMetrics.onConditionalCacheHit();
        }
        else if ((response.cacheResponse() != null) && (response.networkResponse() == null))
        {
            cacheMetrics.onCacheHit();
        }
        else if ((response.networkResponse() != null) && response.isSuccessful())
        {
            cacheMetrics.onNetworkResponse();
        }

        // try to set this based on content-encoding
        String contentEncoding = response.header("Content-Encoding");
        // Uses the final response's Content-Encoding: "dcz" counts as dictionary-compressed and
        // "zstd" as plain zstd; other values count nothing.
        if ("dcz".equals(contentEncoding))
        {
            cacheMetrics.onDictionaryCompressed();
        }
        else if ("zstd".equals(contentEncoding))
        {
            cacheMetrics.onZstdCompressed();
        }

        // track the CDN cache status from the X-Cache header
        if (response.networkResponse() != null)
        {
            // Read from the network response only, since a pure cache hit has no fresh CDN header.
            String xCache = response.networkResponse().header("X-Cache");
            if (!TextUtils.isEmpty(xCache)) {
                xCache = xCache.toLowerCase();
                // Matching uses lowercased prefixes. For example, "TCP_MEM_HIT from x" becomes
                // "tcp_mem_hit from x", which counts a CDN hit and, lacking "cloudfront" but
                // starting with "tcp", the Akamai CDN. "RefreshHit from cloudfront" counts a
                // refresh hit and the CloudFront CDN.
                if (xCache.startsWith("tcp_hit") ||
                    xCache.startsWith("tcp_ims_hit") ||
                    xCache.startsWith("tcp_mem_hit") ||
                    xCache.startsWith("hit from cloudfront")) {
                    cacheMetrics.onCdnHit();
                } else if (xCache.startsWith("tcp_refresh_hit") ||
                    xCache.startsWith("refreshhit from cloudfront")) {
                    cacheMetrics.onCdnRefreshHit();
                } else if (xCache.startsWith("tcp_miss") ||
                    xCache.startsWith("tcp_refresh_miss") ||
                    xCache.startsWith("miss from cloudfront")) {
                    cacheMetrics.onCdnMiss();
                }

                if (xCache.contains("cloudfront")) {
                    cacheMetrics.onCloudFrontCdn();
                } else if (xCache.startsWith("tcp")) {
                    cacheMetrics.onAkamaiCdn();
                }
            }
        }
        return response;
    }

    private static Request buildRequest(String url)
    {
        Request.Builder builder = new Request.Builder().url(url);
        // Asks the CDN to return the X-Cache header that trackCacheHeaders classifies.
        builder.addHeader("Pragma", "akamai-x-cache-on");
        return builder.build();
    }

    @NonNull
    public static String getFlagUrl()
    {
        // Shortcut to remember endpoint for subsequent connects
        flagUrl.compareAndSet(null, PreferencesHelper.getFlagUrl(false));
        // compareAndSet stores only the first value, so later preference changes do not alter what
        // is returned here.
        return flagUrl.get();
    }

    private static void clearSslFactory()
    {
        // Holds sslLock so this cannot interleave with initSsl; the next fetch rebuilds both
        // fields.
        synchronized (sslLock)
        {
            sslSocketFactory = null;
            trustManager = null;
        }
    }

    /**
     * Represents the details of the fetched client settings
     */
    public static class ClientSettings
    {
        /**
         * Both strings are "" after a failed request.
         */
        final private String settingsString;
        final private String signature;
        /**
         * Always 0 through the two-argument constructor used in this class.
         */
        final private long ageMillis;
        /**
         * Filled lazily by getApplicationSettings; a null result is not cached, so a failed parse
         * is repeated on each call.
         */
        private JSONObject settingsJson;

        ClientSettings(String settingsString, String signature)
        {
            this(settingsString, signature, 0);
        }

        ClientSettings(String settingsString, String signature, long ageMillis)
        {
            this.settingsString = settingsString;
            this.signature = signature;
            this.ageMillis = ageMillis;
        }

        public String getSettingsString()
        {
            return settingsString;
        }

        public JSONObject getApplicationSettings()
        {
            if (settingsJson == null)
            {
                settingsJson = parseApplicationSettings(getSettingsString());
            }
            return settingsJson;
        }

        public String getSignature()
        {
            return signature;
        }

        public long getAgeMillis()
        {
            return ageMillis;
        }

        /**
         * Returns the "applicationSettings" object, or null when the text is not a JSON object
         * (including ""), lacks that key, or holds a non-object there.
         */
        public static JSONObject parseApplicationSettings(final String json)
        {
            JSONObject parsedFlags;
            try
            {
                parsedFlags = new JSONObject(json);
            }
            catch (JSONException e)
            {
                Logger.warn(TAG, "can't parse flag json.");
                parsedFlags = null;
            }

            if (parsedFlags != null && parsedFlags.has("applicationSettings"))
            {
                return parsedFlags.optJSONObject("applicationSettings");
            }

            return null;
        }
    }
}
