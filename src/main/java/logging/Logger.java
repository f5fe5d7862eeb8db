package logging;

import android.util.Log;

/**
 * The app's one logger, writing to android.util.Log. The short names (i/d/w/e) and the long ones
 * (info/debug/warn/error, log) are the same levels; the one-argument forms use the default tag.
 */
public final class Logger {
    public static final String DEFAULT_TAG = "App";

    private Logger() {}

    public static void log(String tag, String msg) { Log.i(tag, msg); }

    public static void info(String tag, String msg) { Log.i(tag, msg); }

    public static void debug(String tag, String msg) { Log.d(tag, msg); }

    public static void debug(String msg) { Log.d(DEFAULT_TAG, msg); }

    public static void warn(String tag, String msg) { Log.w(tag, msg); }

    public static void warn(String msg) { Log.w(DEFAULT_TAG, msg); }

    public static void error(String tag, String msg) { Log.e(tag, msg); }

    public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }

    public static void i(String tag, String msg) { Log.i(tag, msg); }

    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void w(String tag, String msg) { Log.w(tag, msg); }

    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
