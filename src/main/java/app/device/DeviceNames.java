package app.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceNames {
    public static final String[] knownDeviceNames = new String[0];
    public static String deviceName = null;

    /**
     * Uppercases the first letter at the start or after whitespace. Non-letters keep the flag set,
     * so "samsung 1st" → "Samsung 1St". Null or empty input is returned unchanged.
     */
    public static final String capitalizeWords(String string) {
        boolean bl;
        if (!TextUtils.isEmpty(string)) {
            char[] arrc = string.toCharArray();
            String string2 = "";
            int n = arrc.length;
            int n2 = 0;
            boolean bl2 = true;
            while (n2 < n) {
                char c = arrc[n2];
                if (bl2 && Character.isLetter(c)) {
                    string2 = string2 + Character.toUpperCase(c);
                    bl2 = false;
                    ++n2;
                    continue;
                }
                if (Character.isWhitespace(c)) {
                    bl = true;
                } else {
                    bl = bl2;
                }
                string2 = string2 + c;
                bl2 = bl;
                ++n2;
            }
            return string2;
        }
        return string;
    }

    public static String getDeviceName() {
        // The first computed name is cached for the process lifetime.
        if (deviceName != null) {
            return deviceName;
        }
        String string = Build.DEVICE + "|" + Build.MODEL;
        for (String string2 : knownDeviceNames) {
            // An entry matches when it ends with "DEVICE|MODEL". Its first two '|' fields are
            // joined, dropping the first when the second already starts with it.
            if (!string2.endsWith(string)) continue;
            String[] arrstring = string2.split("\\|");
            String string3 = arrstring[0];
            String string4 = arrstring[1];
            deviceName = string4.startsWith(string3) ? string4 : string3 + " " + string4;
            return deviceName;
        }
        String string5 = Build.MANUFACTURER;
        String string6 = Build.MODEL;
        if (PreferencesHelper.useDetailedDeviceName()) {
            deviceName = DeviceNames.capitalizeWords(string5) + " " + string6 + Build.DEVICE;
            return deviceName;
        }
        // Avoids repeating the maker: "Google" with "Google Pixel" gives "Google Pixel". The check
        // is case-sensitive.
        if (string6.startsWith(string5)) {
            deviceName = DeviceNames.capitalizeWords(string6);
            return deviceName;
        }
        // capitalizeWords would turn "htc" into "Htc", so the maker is written out literally.
        if (string5.equalsIgnoreCase("HTC")) {
            deviceName = "HTC " + string6;
            return deviceName;
        }
        deviceName = DeviceNames.capitalizeWords(string5) + " " + string6;
        return deviceName;
    }

    public static String getGlobalDeviceName(Context context) {
        String string = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (TextUtils.isEmpty(string)) {
            // Used when the global setting is unset or empty; maker and model are appended with no
            // separator.
            string = "RobloxPerfTestUnknownDevice" + Build.MANUFACTURER + Build.MODEL;
        }
        return string;
    }
}
