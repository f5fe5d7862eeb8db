/*
 * Static holder for shared app components. The environment, config, security provider installer
 * and config store are plain volatile fields set by startup code, readable anywhere, and null
 * until set. The HTTP client is built lazily with double-checked locking. The notifications client
 * is built lazily on top of it, so both share one OkHttpClient and its connection pool.
 */
package config;

import com.fenrotor.platform.http.NotificationsInterface;

import network.SecurityProviderInstaller;
import okhttp3.OkHttpClient;
import store.ConfigStore;

/**
 * The app's shared components, set once by the app's start.
 */
public final class AppComponentProvider {
    private static volatile String environment;
    private static volatile AppConfig config;
    private static volatile OkHttpClient httpClient;
    private static volatile SecurityProviderInstaller securityProviderInstaller;
    private static volatile ConfigStore configStore;
    private static volatile NotificationsInterface notificationsInterface;

    private AppComponentProvider() {}

    public static void setEnvironment(String env) {
        environment = env;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static void setConfig(AppConfig appConfig) {
        config = appConfig;
    }

    public static AppConfig getConfig() {
        return config;
    }

    public static void setSecurityProviderInstaller(SecurityProviderInstaller installer) {
        securityProviderInstaller = installer;
    }

    public static void setConfigStore(ConfigStore store) {
        configStore = store;
    }

    /** The app's shared HTTP client, built on first use. */
    public static OkHttpClient getHttpClient() {
        // Reading the volatile field once into a local skips the lock on every call once the
        // client exists. The second check, under the lock, stops two first callers from building
        // two clients.
        OkHttpClient client = httpClient;
        if (client == null) {
            synchronized (AppComponentProvider.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient();
                }
                client = httpClient;
            }
        }
        return client;
    }

    /** The notifications server's API client, over the shared HTTP client. */
    public static NotificationsInterface getNotificationsInterface() {
        // Built on the first call and kept afterwards. It wraps whichever client getHttpClient
        // returns.
        if (notificationsInterface == null) {
            notificationsInterface = new NotificationsInterface(getHttpClient());
        }
        return notificationsInterface;
    }
}
