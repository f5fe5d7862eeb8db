/*
 * Hands out, through a single shared instance, an intent aimed at the game activity by its class
 * name.
 */
package app.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Intents that open the app's own screens.
 */
public final class AppIntents {
    /** The game activity the launcher starts; it hosts the engine. */
    public static final String MAIN_ACTIVITY = "com.fenrotor.client.startup.MainGameActivity";

    private static final AppIntents INSTANCE = new AppIntents();

    private AppIntents() {}

    public static AppIntents getInstance() {
        return INSTANCE;
    }

    public Intent mainActivityIntent(Context context) {
        // The component pairs the context's package with the class name string, so the intent is
        // explicit without referring to the activity class in code.
        return new Intent().setComponent(new ComponentName(context, MAIN_ACTIVITY));
    }
}
