/*
 * Coordinates background startup work through a singleton holding settable futures for
 * native-library load states, the application context and startup completion. Callers complete
 * those futures through setLibLoaded, setApplicationContext and markStartupComplete, and work
 * registered as listeners runs once they complete: the OkHttp cache and zstd dictionary wait for
 * the context, and logging waits for the ENGINE lib and then for startup. runTimed runs tasks on a
 * five-thread pool and logs begin and end timestamps, while API subdomain lookups go to a second
 * pool that starts threads only on demand. Both pools send uncaught exceptions to this class,
 * which only logs them.
 */
package app.startup;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import app.device.PreferencesHelper;

import com.fenrotor.client.startup.ClientSettingsRequest;
import com.fenrotor.client.startup.StartupHelper;
import com.fenrotor.universalapp.logging.LoggingProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EnumMap;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import network.DnsPrewarmer;
import network.ZstdDictionaryLoader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import async.MainExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

public class AppStartupTaskManager implements Thread.UncaughtExceptionHandler {
    /**
     * Resolved one after another inside the prewarm_dns task, each with the base domain appended.
     */
    public static final String[] CDN_HOSTS = new String[]{
            "clientsettingscdn"
    };

    /**
     * Each entry becomes its own dnsExecutor task resolving the entry plus "." plus
     * PreferencesHelper.getBaseDomain(), so "users" becomes "users." followed by the base domain.
     */
    public static final String[] API_SUBDOMAINS = new String[]{
            "apis",
            "friends",
            "locale",
            "users",
            "auth"
    };

    /**
     * Built during class initialization while INSTANCE is still null, so the constructor's guard
     * passes for this one object and throws for any later construction.
     */
    public static final AppStartupTaskManager INSTANCE = new AppStartupTaskManager();

    // Store references for the libs.
    public final EnumMap<NativeLib, SettableFuture<Boolean>> libLoadedStates = new EnumMap<>(NativeLib.class);

    // Store reference for the global application context.
    public final SettableFuture<Context> appContext = SettableFuture.create();

    // Store the reference for Roblox startup.
    public final SettableFuture<Boolean> startupComplete = SettableFuture.create();

    // Thread factory for AppStartup Tasks
    public final ThreadFactory taskThreadFactory = new ThreadFactoryBuilder()
            .setPriority(Thread.MAX_PRIORITY)
            .setNameFormat("AppStartupTaskManager-Tasks-%d")
            .setUncaughtExceptionHandler(this)
            .build();

    // Thread factory for DNS Pre-warming task and its subtasks
    public final ThreadFactory dnsThreadFactory = new ThreadFactoryBuilder()
            .setPriority(Thread.NORM_PRIORITY)
            .setNameFormat("AppStartupTaskManager-DNS-%d")
            .setUncaughtExceptionHandler(this)
            .build();

    // An executor of fixed size to allow thread re-use for repeated calls to runTimed()
    public final ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor(
            5, 5, 5, TimeUnit.SECONDS, new LinkedBlockingDeque<>(), taskThreadFactory);

    // Threads of this executor are only created when DNS Pre-warming occurs.
    public final ThreadPoolExecutor dnsExecutor = new ThreadPoolExecutor(
            0, 2, 5, TimeUnit.SECONDS, new LinkedBlockingDeque<>(), dnsThreadFactory);

    // Constructor for the singleton
    public AppStartupTaskManager() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Cannot re-instantiate app startup task manager as it is a singleton.");
        }
        // Pre-populate the lib load states
        for (NativeLib nativeLibState : NativeLib.values()) {
            // Every NativeLib value gets an unset future up front, so waiters and listeners can
            // register before a lib reports in, and getLibState finds an entry for every non-null
            // key.
            libLoadedStates.put(nativeLibState, SettableFuture.create());
        }
        // Idle core threads may exit after the 5 second keep-alive, so the pool holds no threads
        // once startup work stops; prestarting all five means the first runTimed calls skip thread
        // creation.
        taskExecutor.allowCoreThreadTimeOut(true);
        taskExecutor.prestartAllCoreThreads();
        // Only registers listeners; LoggingProtocol.initialize runs later on the main executor,
        // once ENGINE completes and then startupComplete is set.
        initLogging();
    }

    public static AppStartupTaskManager getInstance() {
        return INSTANCE;
    }

    public void preloadNativeLibs() {
        runTimed("preload_native_libs", StartupHelper::preloadNativeLibs);
    }

    public void scheduleZstdDictionaryPreload() {
        // The listener runs as soon as the context future completes, or right away if it already
        // has; preloadZstdDictionary then queues the actual load as a separate timed task.
        appContext.addListener(this::preloadZstdDictionary, taskExecutor);
    }

    /**
     * The first stage fires when the ENGINE future completes with any value, including false from
     * setLibLoaded, so the runnable does not depend on the lib having loaded successfully.
     */
    public final void runAfterRobloxLoaded(Runnable runnable, Executor executor) {
        // Two stages: the runnable is queued only after the ENGINE lib future completes and then
        // after startupComplete. Both stages run on the same executor.
        getLibState(NativeLib.ENGINE).addListener(() -> runAfterStartup(runnable, executor), executor);
    }

    public final void initLogging() {
        runAfterRobloxLoaded(() -> LoggingProtocol.initialize(), MainExecutors.getExecutor());
    }

    public void markStartupComplete() {
        // Releases every runAfterStartup listener; later calls change nothing, because a Guava
        // SettableFuture keeps its first value.
        startupComplete.set(Boolean.TRUE);
    }

    public void setApplicationContext(Context applicationContext) {
        // Stores the application-level context rather than the one passed in, so a short-lived
        // context such as an Activity is not kept by the future.
        appContext.set(applicationContext.getApplicationContext());
    }

    public void setLibLoaded(NativeLib robloxEngineNativeLibName, boolean isLoaded) {
        // containsKey is false only for null here, because the constructor fills the map; a lib
        // whose future is already set keeps its first value.
        if (libLoadedStates.containsKey(robloxEngineNativeLibName)) {
            getLibState(robloxEngineNativeLibName).set(isLoaded);
        } else {
            Log.e("AppStartupTaskManager", "Error setting isLibLoaded: " + robloxEngineNativeLibName + " is not a valid lib name");
        }
    }

    public boolean isLibLoaded(NativeLib robloxEngineNativeLibName) {
        if (libLoadedStates.containsKey(robloxEngineNativeLibName)) {
            try {
                // Blocks until setLibLoaded is called for this lib, then returns the flag it
                // recorded.
                return getLibState(robloxEngineNativeLibName).get();
            } catch (ExecutionException e) {
                Log.e("AppStartupTaskManager", "Error waiting for lib " + robloxEngineNativeLibName + " loaded: " + e, e);
                return false;
            } catch (InterruptedException e) {
                Log.e("AppStartupTaskManager", "InterruptedException waiting for lib: " + robloxEngineNativeLibName, e);
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for code further up the stack.
                Thread.currentThread().interrupt();
                return false;
            }
        } else {
            Log.e("AppStartupTaskManager", "Error waiting for lib loaded: " + robloxEngineNativeLibName + " is not a valid lib name");
            return false;
        }
    }

    public final void runTimed(String taskName, Runnable task) {
        // Timestamps are logged only after the task returns; if the task throws, nothing is logged
        // and the exception reaches this class through the thread's uncaught handler.
        taskExecutor.execute(() -> {
            // This is timed with SystemClock.elapsedRealtime.
            final long start = SystemClock.elapsedRealtime();
            task.run();
            final long end = SystemClock.elapsedRealtime();
            LoggingProtocol.logTimestamp(taskName + "_begin", start);
            LoggingProtocol.logTimestamp(taskName + "_end", end);
        });
    }

    public final Context getContext() {
        try {
            // Blocks until setApplicationContext has been called; null is returned only when the
            // wait is interrupted or fails.
            return appContext.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("AppStartupTaskManager", "Error getting application context: " + e, e);
            return null;
        }
    }

    @NonNull
    public SettableFuture<Boolean> getLibState(NativeLib lib) {
        // requireNonNull can fail only for a null lib, since every NativeLib value already has an
        // entry.
        return Objects.requireNonNull(libLoadedStates.get(lib));
    }

    public void initializeNetworking() {
        // TLS setup starts as its own timed task right away, while cache setup waits for the
        // context, so the two are not ordered relative to each other.
        runTimed("initialize_socket_factory", this::initializeSocketFactory);
        // The OkHttp Cache is initialized on a background thread once the context is set
        appContext.addListener(this::scheduleOkHttpCache, taskExecutor);
    }

    public final void initializeSocketFactory() {
        // initSsl returns before prewarmTls starts on the same thread, so the HEAD request is sent
        // only after SSL setup has finished.
        ClientSettingsRequest.initSsl();
        prewarmTls();
    }

    public final void initializeOkHttpCache() {
        // Runs from a context listener, so get() inside getContext normally returns without
        // waiting.
        Context localContext = getContext();
        if (localContext == null) {
            Log.e("AppStartupTaskManager", "Error initializing OkHttp cache: context is null");
            return;
        }
        try {
            final long start = SystemClock.elapsedRealtime();
            ClientSettingsRequest.getCache(localContext).initialize();
            final long time = SystemClock.elapsedRealtime() - start;
            Log.i("AppStartupTaskManager", "OkHttp Cache initialized in " + time + "ms");
        } catch (IOException e) {
            Log.e("AppStartupTaskManager", "Error initializing OkHttp cache: " + e, e);
        }
    }

    public final void scheduleOkHttpCache() {
        runTimed("initialize_okhttp_cache", this::initializeOkHttpCache);
    }

    public final void prewarmHost(String hostName) {
        // Prepend hostname.
        prewarmDnsHost(hostName + "." + PreferencesHelper.getBaseDomain());
    }

    public final void prewarmDnsHosts() {

        for (String hostName : CDN_HOSTS) {
            // These lookups run on the current task thread through DnsPrewarmer before any API
            // subdomain is queued.
            DnsPrewarmer.getInstance().prewarm(hostName + "." + PreferencesHelper.getBaseDomain());
        }

        for (String hostName : API_SUBDOMAINS) {
            // Each lookup is queued separately, so the prewarm_dns timing covers the CDN lookups
            // and the queueing, but not these lookups.
            dnsExecutor.execute(() -> prewarmHost(hostName));
        }
    }

    public final void loadZstdDictionary() {
        Context appContext = getContext();
        // The context is null only when getContext was interrupted or failed; the preload is then
        // skipped and only logged.
        if (appContext != null) {
            ZstdDictionaryLoader.getInstance().preload(appContext, "c0101e39d0563e9590a0ab27f90e91ea36d6bcfdf99add6915870c306a286479");
        } else {
            Log.e("AppStartupTaskManager", "Error preloading dictionary, app context is null");
        }
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        // Only logs the throwable; the thread that threw still ends, and its pool starts a new
        // thread when later work needs one.
        Log.e("AppStartupTaskManager", "Uncaught exception in thread " + t.getName(), e);
    }

    public final void preloadZstdDictionary() {
        runTimed("preload_zstd_dictionary", this::loadZstdDictionary);
    }

    public final void runAfterStartup(Runnable runnable, Executor executor) {
        // If startupComplete is already set, the runnable is handed to the executor immediately.
        startupComplete.addListener(runnable, executor);
    }

    // Pre-warms DNS for the CDN hosts and the API subdomains.
    public void prewarmDns() {
        runTimed("prewarm_dns", this::prewarmDnsHosts);
    }

    public final void prewarmDnsHost(String hostName) {
        try {
            final InetAddress[] addresses = InetAddress.getAllByName(hostName);
            // A null array counts as zero addresses; the addresses are only counted for the log
            // line.
            final int count = (addresses == null) ? 0 : addresses.length;
            Log.d("AppStartupTaskManager", "Pre-warmed DNS for " + hostName + ", address count: " + count);
        } catch (UnknownHostException e) {
            // Only UnknownHostException is caught here; any other exception from the lookup
            // reaches the DNS thread's uncaught handler.
            Log.e("AppStartupTaskManager", "Error pre-warming DNS for " + hostName, e);
        }
    }

    public final void prewarmTls() {
        final OkHttpClient okHttpClient = ClientSettingsRequest.getHttpClient();
        // A HEAD request to the flag URL opens a connection through the shared client without
        // fetching a response body.
        Request prewarmRequest =
                new Request.Builder()
                        .url(ClientSettingsRequest.getFlagUrl())
                        .method("HEAD", null)
                        .build();
        // try-with-resources closes the response; any status code counts as success, and only an
        // exception triggers onPreWarmFailed.
        try (final Response response = okHttpClient.newCall(prewarmRequest).execute()) {
            Log.d("AppStartupTaskManager", "Pre-warmed TLS: " + response.code());
        } catch (Exception e) {
            ClientSettingsRequest.onPreWarmFailed();
            Log.e("AppStartupTaskManager", "Error pre-warming TLS: " + e, e);
        }
    }
}
