package config;

import okhttp3.OkHttpClient;

/**
 * The app's shared components, set once by the app's start.
 */
public final class AppComponentProvider {
    private static volatile String environment;
    private static volatile AppConfig config;
    private static volatile OkHttpClient httpClient;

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

    /** The app's shared HTTP client, built on first use. */
    public static OkHttpClient getHttpClient() {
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
}
