/*
 * Checks how device names are built from the Build maker and model, cached in a static field, and
 * optionally extended with the device code.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceNamesTest {
    @Before
    public void clearCache() {
        // The name is cached statically, so each test clears it to force a fresh build.
        DeviceNames.deviceName = null;
    }

    @Test
    public void deviceNameJoinsMakerAndModelOnceAndIsCached() {
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("Pixel 8");
        assertEquals("Google Pixel 8", DeviceNames.getDeviceName());
        ShadowBuild.setModel("Other");
        // The cached name is still returned after the model changes.
        assertEquals("Google Pixel 8", DeviceNames.getDeviceName());

        DeviceNames.deviceName = null;
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google Pixel 8");
        // A model that already starts with the maker isn't prefixed with it again.
        assertEquals("Google Pixel 8", DeviceNames.getDeviceName());

        DeviceNames.deviceName = null;
        ShadowBuild.setManufacturer("htc");
        ShadowBuild.setModel("One");
        // The maker htc comes out as HTC, which plain capitalization alone would not give.
        assertEquals("HTC One", DeviceNames.getDeviceName());
    }

    @Test
    public void detailedNameAppendsTheDevice() {
        PreferencesHelper.settings().edit().putBoolean(PreferencesHelper.KEY_DETAILED_DEVICE_NAME, true).commit();
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        ShadowBuild.setDevice("x1dev");
        // The detailed-name setting appends Build.DEVICE with no separator: Acme X1 followed by
        // x1dev.
        assertEquals("Acme X1x1dev", DeviceNames.getDeviceName());
    }

    @Test
    public void capitalizeWordsUppercasesAfterWhitespaceOnly() {
        // The first letter of each word is uppercased even after leading digits, as in 1st. A
        // hyphen doesn't start a new word.
        assertEquals("Samsung 1St", DeviceNames.capitalizeWords("samsung 1st"));
        assertEquals("A-b C", DeviceNames.capitalizeWords("a-b c"));
        assertEquals("", DeviceNames.capitalizeWords(""));
        assertNull(DeviceNames.capitalizeWords(null));
    }
}
