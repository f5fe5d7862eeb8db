package config;

/**
 * The app's shared components, set once by the app's start.
 */
public final class AppComponentProvider {
    private static volatile String environment;
    private static volatile AppConfig config;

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
}
