/*
 * Helpers that query system services on each call and either return a result or fill a
 * DeviceParams in place. updateLowMemoryThresholds and fillMemoryClassInfo together fill the
 * memory fields of one DeviceParams, each leaving its fields unchanged on an early return. dpToPx
 * goes through getDisplayMetrics, so both share the cached metrics. The keyboard helpers hide
 * through a window token and show through the main looper.
 */
package com.fenrotor.platform.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.flags.FeatureFlags;

import com.fenrotor.engine.jni.model.DeviceParams;

import java.util.TreeSet;

/**
 * Static helpers for memory, display, refresh rate, network and keyboard state. The only state
 * kept is the cached display metrics.
 */
public class DeviceUtils {

    /**
     * Filled on the first getDisplayMetrics call, and this class never replaces it after that. It
     * is public, so other code can set it to null to force a reload.
     */
    public static DisplayMetrics displayMetrics;

    /**
     * Leaves both threshold fields untouched on every early return, including SDK levels above the
     * flag's maximum.
     */
    public static void updateLowMemoryThresholds(Context context, DeviceParams deviceParams) {
        // Example: with a flag value of 30, an SDK 31 device returns here and an SDK 30 device
        // goes on to read the parcel.
        if (Build.VERSION.SDK_INT > FeatureFlags.getInstance().getMaxSdkForLowMemoryThresholds()) {
            return;
        }
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the MemoryInfo passed in rather than returning a new one.
        activityManager.getMemoryInfo(memoryInfo);
        // Parcels come from a shared pool, so every path after this point recycles this one before
        // returning.
        Parcel parcel = Parcel.obtain();
        memoryInfo.writeToParcel(parcel, 0);
        // Four 8-byte longs need 32 bytes. With a smaller parcel, seeking back 32 would give a
        // negative position.
        if (parcel.dataSize() < 32) {
            parcel.recycle();
            return;
        }
        // The last four longs of the parceled MemoryInfo hold the low-memory-killer thresholds.
        parcel.setDataPosition(parcel.dataSize() - 32);
        // Order matters: the first of the last four longs is the background threshold, the next
        // two are skipped, and the fourth is the foreground one.
        long bgThreshold = parcel.readLong();
        parcel.readLong();
        parcel.readLong();
        // Example: a 200-byte parcel gives reads at 168, 176, 184 and 192, and this last one, at
        // 192, is the foreground threshold.
        long fgThreshold = parcel.readLong();
        // Recycled before the fields are written, and the fields change only once all four reads
        // are done.
        parcel.recycle();
        deviceParams.lowMemoryKillerBackgroundAppThreshold = bgThreshold;
        deviceParams.lowMemoryKillerForegroundAppThreshold = fgThreshold;
    }

    /**
     * Copies the memory class, large memory class and low-RAM flag. All three stay unchanged when
     * there is no ActivityManager.
     */
    public static void fillMemoryClassInfo(Context context, DeviceParams deviceParams) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }
        // getMemoryClass and getLargeMemoryClass report megabytes, so a value of 256 means 256 MB.
        deviceParams.memoryClass = activityManager.getMemoryClass();
        deviceParams.largeMemoryClass = activityManager.getLargeMemoryClass();
        deviceParams.isLowRamDevice = activityManager.isLowRamDevice();
    }

    /**
     * The dialog is returned even if show() failed, so callers must not assume it is visible.
     */
    public static AlertDialog showMessageDialog(Context context, String message) {
        // The message is shown in a plain TextView set as the dialog's whole view, with no title
        // or buttons.
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Large);
        // Must come after setTextAppearance, which would otherwise replace this 20 sp size with
        // the appearance's own size.
        messageView.setTextSize(20.0f);
        // No ellipsis is ever added, so a long message wraps over as many lines as it needs.
        messageView.setEllipsize(null);
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The spacing values are raw pixels, not dp, so the padding looks smaller on dense
        // screens.
        dialog.setView(messageView, 150, 100, 150, 100);
        // A tap outside the dialog dismisses it; no buttons are added to close it.
        dialog.setCanceledOnTouchOutside(true);
        try {
            // A BadTokenException, thrown when the context's window is gone, is swallowed here.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {}
        return dialog;
    }

    /**
     * Example: with density 2.0, 16 dp gives 32.0 px.
     */
    public static float dpToPx(Context context, int dp) {
        // The result is not rounded, so a density of 2.625 turns 10 dp into 26.25 px.
        return getDisplayMetrics(context).density * dp;
    }

    /**
     * The first caller's context decides the metrics for every later caller.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        if (displayMetrics == null) {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        // Callers get the cached object itself, so changing its fields changes them for every
        // later caller.
        return displayMetrics;
    }

    /**
     * Returns "" when there is no service or no active network. Non-WiFi, non-mobile types such as
     * ethernet give "Other".
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return "";
        }
        // Only the active network counts; a device with WiFi and mobile both up reports the type
        // of whichever is active.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "";
        }
        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        }
        if (type == ConnectivityManager.TYPE_MOBILE) {
            // Subtypes are TelephonyManager network type values.
            switch (networkInfo.getSubtype()) {
                // Example: subtype 2 returns "2G" here, subtype 20 "5G" below, and subtype 0,
                // absent from every case, "Other".
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                case 16:
                    return "2G";
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                case 17:
                    return "3G";
                case 13:
                case 18:
                case 19:
                    return "4G";
                case 20:
                    return "5G";
                // Subtypes not listed here, including any added to the platform later, fall
                // through to "Other".
                default:
                    return "Other";
            }
        }
        // Reached by any type other than WiFi or mobile, so such networks never get a generation
        // label.
        return "Other";
    }

    /**
     * A null activity is a no-op. The content view's token works whichever view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        // Passes 0, no flags, as the hide flags, and ignores the boolean hideSoftInputFromWindow
        // returns.
        if (activity != null) {
            ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }

    /**
     * There is no null check, so the context and view must both be non-null.
     */
    public static void hideKeyboardForView(Context context, View view) {
        ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns false when there is no service or no active network, not only when the network is
     * down.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // isConnected must hold too, so an active network that is still connecting counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Posting to the main looper lets any thread call this, but the view may be detached by the
     * time it runs.
     */
    public static void showKeyboard(final View view, final int keyboardFlags) {
        // A null view is a no-op, checked before posting so the lambda never sees null.
        if (view != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The input manager comes from the view's own context, looked up when the post
                // runs rather than when showKeyboard is called.
                final InputMethodManager inputManager = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager == null) {
                    return;
                }
                // keyboardFlags goes to showSoftInput unchanged, and its boolean result is
                // dropped.
                inputManager.showSoftInput(view, keyboardFlags);
            });
        }
    }

    /**
     * Returns the current mode's rate in frames per second, as Display reports it.
     */
    public static float getCurrentRefreshRate(Display display) {
        return display.getRefreshRate();
    }

    /** Each rate of the display's modes once, lowest first. */
    public static float[] getSupportedRefreshRates(Display display) {
        // A sorted set both removes repeats and orders the rates; example: modes at 60, 90 and 60
        // Hz across two resolutions give [60.0, 90.0].
        TreeSet<Float> rates = new TreeSet<>();
        for (Display.Mode mode : display.getSupportedModes()) {
            rates.add(mode.getRefreshRate());
        }
        float[] result = new float[rates.size()];
        int i = 0;
        for (float rate : rates) {
            result[i++] = rate;
        }
        return result;
    }
}
