/*
 * An immutable set of host names, built by the app's setup and registered through
 * AppComponentProvider. getInstance reads it back from there. getBaseUrl joins the player host and
 * the base domain into an HTTPS origin.
 */
package config;

/**
 * The hosts the app talks to: the base domain, the player (web) host and the API host under it.
 */
public class AppConfig {
    private final String baseDomain;
    private final String playerHost;
    private final String apiHost;

    public AppConfig(String baseDomain, String playerHost, String apiHost) {
        this.baseDomain = baseDomain;
        this.playerHost = playerHost;
        this.apiHost = apiHost;
    }

    /** The config the app was set up with (AppComponentProvider), or null before that. */
    public static AppConfig getInstance() {
        return AppComponentProvider.getConfig();
    }

    /** https://player-host.base-domain, or an empty string when there is no base domain. */
    public String getBaseUrl() {
        if (baseDomain == null || baseDomain.isEmpty()) {
            return "";
        }
        // The player host becomes the first label, joined to the base domain with a dot, with no
        // port and no trailing slash.
        return "https://" + playerHost + "." + baseDomain;
    }

    /** The API host name under the base domain ("api" unless one is stored). */
    public String getApiHost() {
        return apiHost;
    }
}
