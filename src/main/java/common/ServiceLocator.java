package common;

import android.content.Context;

/**
 * Creates and holds the app's services; attach gives it the application context they run in.
 */
public final class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private volatile Context appContext;

    private ServiceLocator() {}

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public void attach(Context context) {
        appContext = context.getApplicationContext();
    }
}
