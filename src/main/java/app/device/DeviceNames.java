/*
 * Builds a readable device name once and caches it in a static field. A match in the known-name
 * table wins; otherwise the manufacturer and model from Build are combined, with simple word
 * capitalization. A separate method reads the global device name setting and falls back to a fixed
 * prefix plus manufacturer and model.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceNames {
    public static final String[] knownDeviceNames = new String[0];
    public static String deviceName = null;

    /**
     * Uppercases the first letter at the start and after each whitespace, leaving other characters
     * as they are. For example, "samsung galaxy" becomes "Samsung Galaxy", and "1st" becomes "1St"
     * because the digit does not clear the pending flag. Null or empty input is returned
     * unchanged.
     */
    public static final String capitalizeWords(String text) {
        boolean capitalizeFollowing;
        if (!TextUtils.isEmpty(text)) {
            char[] chars = text.toCharArray();
            String result = "";
            int length = chars.length;
            int index = 0;
            boolean capitalizeNext = true;
            while (index < length) {
                char c = chars[index];
                if (capitalizeNext && Character.isLetter(c)) {
                    result = result + Character.toUpperCase(c);
                    capitalizeNext = false;
                    ++index;
                    continue;
                }
                if (Character.isWhitespace(c)) {
                    capitalizeFollowing = true;
                } else {
                    capitalizeFollowing = capitalizeNext;
                }
                result = result + c;
                capitalizeNext = capitalizeFollowing;
                ++index;
            }
            return result;
        }
        return text;
    }

    public static String getDeviceName() {
        if (deviceName != null) {
            return deviceName;
        }
        String deviceAndModel = Build.DEVICE + "|" + Build.MODEL;
        for (String entry : knownDeviceNames) {
            // An entry matches when it ends with "DEVICE|MODEL". Its first two pipe-separated
            // fields then give the maker and the name, and the maker is prefixed only if the name
            // does not already start with it.
            if (!entry.endsWith(deviceAndModel)) continue;
            String[] fields = entry.split("\\|");
            String maker = fields[0];
            String modelName = fields[1];
            deviceName = modelName.startsWith(maker) ? modelName : maker + " " + modelName;
            return deviceName;
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (PreferencesHelper.useDetailedDeviceName()) {
            deviceName = DeviceNames.capitalizeWords(manufacturer) + " " + model + Build.DEVICE;
            return deviceName;
        }
        // Avoids doubling the maker: manufacturer "Foo" with model "Foo X1" gives "Foo X1", not
        // "Foo Foo X1". The prefix test is case-sensitive.
        if (model.startsWith(manufacturer)) {
            deviceName = DeviceNames.capitalizeWords(model);
            return deviceName;
        }
        if (manufacturer.equalsIgnoreCase("HTC")) {
            deviceName = "HTC " + model;
            return deviceName;
        }
        deviceName = DeviceNames.capitalizeWords(manufacturer) + " " + model;
        return deviceName;
    }

    public static String getGlobalDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (TextUtils.isEmpty(name)) {
            name = "RobloxPerfTestUnknownDevice" + Build.MANUFACTURER + Build.MODEL;
        }
        return name;
    }
}
