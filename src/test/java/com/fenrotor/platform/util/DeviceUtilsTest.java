/*
 * Checks DeviceUtils against Robolectric shadows of the system services. It covers memory figures
 * copied into DeviceParams, the text size of the message dialog, the network type name and
 * connection state, and showing and hiding the soft keyboard. Each test gets a fresh activity,
 * built and set up when the test instance is created. Feature flags are cleared afterwards so that
 * a flag loaded in one test cannot change another.
 */
package com.fenrotor.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.flags.FeatureFlags;

import com.fenrotor.engine.jni.model.DeviceParams;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @After
    public void clearFlags() {
        FeatureFlags.get().clear();
    }

    @Test
    public void memoryFiguresGoIntoDeviceParams() throws Exception {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryClass(256);
        shadowOf(am).setIsLowRamDevice(true);
        DeviceParams params = new DeviceParams();
        // The -1 values mark the fields as not yet written, so the first assertion can tell that
        // the update was skipped.
        params.lowMemoryKillerBackgroundAppThreshold = -1L;
        params.lowMemoryKillerForegroundAppThreshold = -1L;

        DeviceUtils.updateLowMemoryThresholds(activity, params);
        assertEquals(-1L, params.lowMemoryKillerBackgroundAppThreshold); // above the flag's max SDK

        // Raising the flag's max SDK to 99 lets the threshold update run on the test's SDK.
        FeatureFlags.get().load(new JSONObject().put("MaxSdkForLowMemoryThresholds", "99"), false);
        DeviceUtils.updateLowMemoryThresholds(activity, params);
        DeviceUtils.fillMemoryClassInfo(activity, params);
        // the host's MemoryInfo carries no killer thresholds: they are read as 0
        assertEquals(0L, params.lowMemoryKillerBackgroundAppThreshold);
        assertEquals(0L, params.lowMemoryKillerForegroundAppThreshold);
        assertEquals(256, params.memoryClass);
        assertTrue(params.isLowRamDevice);
    }

    @Test
    public void messageDialogShowsTheMessage() {
        AlertDialog dialog = DeviceUtils.showMessageDialog(activity, "Server busy");
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Server busy", View.FIND_VIEWS_WITH_TEXT);
        // The message is expected at 20 sp, which is 20 times scaledDensity in pixels, within
        // 0.01.
        assertEquals(20f * activity.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) found.get(0)).getTextSize(), 0.01f);
    }

    /**
     * Makes the active network one with this type and subtype, marked available, and connected or
     * disconnected as asked.
     */
    private void network(int type, int subtype, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void networkTypeAndConnectivity() {
        network(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals("WiFi", DeviceUtils.getNetworkTypeName(activity));
        assertTrue(DeviceUtils.isNetworkConnected(activity));
        // The name follows type and subtype even when disconnected: subtype 13 still reads 4G
        // while isNetworkConnected is false.
        network(ConnectivityManager.TYPE_MOBILE, 13, false);
        assertEquals("4G", DeviceUtils.getNetworkTypeName(activity));
        assertFalse(DeviceUtils.isNetworkConnected(activity));
        // With no active network at all, the name is empty and the device counts as not connected.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("", DeviceUtils.getNetworkTypeName(activity));
        assertFalse(DeviceUtils.isNetworkConnected(activity));
    }

    @Test
    public void mobileSubtypeTable() {
        // Each row pairs a mobile subtype with the expected generation, where 0 means the name
        // Other; for example, {20, 5} expects 5G and {99, 0} expects Other.
        int[][] table = {{1, 2}, {16, 2}, {3, 3}, {17, 3}, {13, 4}, {19, 4}, {20, 5}, {0, 0}, {99, 0}};
        for (int[] row : table) {
            network(ConnectivityManager.TYPE_MOBILE, row[0], true);
            assertEquals("subtype " + row[0], row[1] == 0 ? "Other" : row[1] + "G",
                    DeviceUtils.getNetworkTypeName(activity));
        }
        // A connected network that is neither WiFi nor mobile is also named Other.
        network(ConnectivityManager.TYPE_ETHERNET, 0, true);
        assertEquals("Other", DeviceUtils.getNetworkTypeName(activity));
    }

    @Test
    public void keyboardShowsOnTheMainLooperAndHides() {
        EditText field = new EditText(activity);
        activity.setContentView(field);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showKeyboard posts its request to the main looper, so the keyboard is not up until the
        // looper is idled.
        DeviceUtils.showKeyboard(field, 0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Hiding takes effect at once, without idling.
        DeviceUtils.hideKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        DeviceUtils.showKeyboard(field, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // hideKeyboardForView also hides the keyboard that was opened for this field.
        DeviceUtils.hideKeyboardForView(activity, field);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
