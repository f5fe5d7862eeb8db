/*
 * Pushes a dev RPC setup into native settings: a URL built from the app's base URL plus an
 * override string that is cached in a static field and saved in shared preferences. Setting the
 * override stores it and reconfigures at once. Reading the configuration always configures first,
 * so native code holds current values when queried.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenrotor.engine.jni.NativeSettingsInterface;

import config.AppConfig;

public class DevRpcConfig {
    /**
     * Null means the value is not yet loaded from preferences; after a load or a set it holds a
     * string, empty when there is no override.
     */
    public static String ipPortOverride = null;

    public static String getIpPortOverride(Context context) {
        if (ipPortOverride == null) {
            loadIpPortOverride(context);
        }
        return ipPortOverride;
    }

    public static String getDevRpcConfiguration(Context context) {
        DevRpcConfig.configureDevRpc(context);
        return NativeSettingsInterface.nativeGetDevRpcConfiguration();
    }

    public static void configureDevRpc(Context context) {
        // Does nothing when native settings report dev RPC as disabled.
        if (!NativeSettingsInterface.nativeIsDevRpcEnabled()) {
            return;
        }
        String url = AppConfig.getInstance().getBaseUrl();
        // An empty base URL yields an empty URL rather than a bare "/bundles/ip.txt" path.
        if (!TextUtils.isEmpty(url)) {
            url = url + "/bundles/ip.txt";
        } else {
            url = "";
        }
        NativeSettingsInterface.nativeConfigureDevRpc(url, DevRpcConfig.getIpPortOverride(context));
    }

    public static void loadIpPortOverride(Context context) {
        ipPortOverride = PreferencesHelper.getPreferences(context).getString("dev_rpc_ip_port_override", "");
    }

    public static void setIpPortOverride(Context context, String ipPortOverride) {
        // Null is stored as empty so the cache never falls back to the unloaded null state.
        if (ipPortOverride == null) {
            ipPortOverride = "";
        }
        DevRpcConfig.ipPortOverride = ipPortOverride;
        SharedPreferences.Editor editor = PreferencesHelper.getPreferences(context).edit();
        editor.putString("dev_rpc_ip_port_override", ipPortOverride);
        editor.apply();
        DevRpcConfig.configureDevRpc(context);
    }
}
