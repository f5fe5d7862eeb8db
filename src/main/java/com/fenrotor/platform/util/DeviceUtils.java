package com.fenrotor.platform.util;

import android.view.Display;

import java.util.TreeSet;

/**
 * Refresh rates of a display, as the engine takes them.
 */
public final class DeviceUtils {
    private DeviceUtils() {}

    public static float getCurrentRefreshRate(Display display) {
        return display.getRefreshRate();
    }

    /** Each rate of the display's modes once, lowest first. */
    public static float[] getSupportedRefreshRates(Display display) {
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
