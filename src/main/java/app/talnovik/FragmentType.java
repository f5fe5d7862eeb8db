/*
 * A holder for Screen that cannot be instantiated; AppFragment appends a screen's path to the base
 * URL, so each path begins with a slash.
 */
package app.talnovik;

/**
 * The app's web screens, each with the path of its page under the web base URL.
 */
public final class FragmentType {
    private FragmentType() {}

    public enum Screen {
        NOTIFICATION_STREAM_WEB_FRAGMENT("/notifications");

        public final String path;

        Screen(String path) {
            this.path = path;
        }
    }
}
