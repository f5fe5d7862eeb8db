/*
 * Sets up process-wide components once and builds the host configuration they share. initialize
 * stores the device's ANDROID_ID, then passes the environment, an AppConfig from createConfig, a
 * SecurityProviderInstaller and a ConfigStore to AppComponentProvider. startTelemetry is
 * independent of that path and stores a telemetry object in PreferencesHelper.
 */
package app.startup;

import android.content.Context;
import android.provider.Settings;

import app.device.PreferencesHelper;

import config.AppComponentProvider;
import config.AppConfig;

import store.ConfigStore;

import java.util.concurrent.atomic.AtomicBoolean;

import network.SecurityProviderInstaller;

import util.HostCodec;

import telemetry.TelemetryFactory;

public class AppInitializer {
    public static AtomicBoolean initialized = new AtomicBoolean(false);
    public static void initialize(Context context) {
        // compareAndSet lets only the first caller through, but the flag flips before the setup
        // runs, so a concurrent second caller returns without waiting for it to finish.
        if (!initialized.compareAndSet(false, true)) return;
        PreferencesHelper.mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppComponentProvider.setEnvironment(PreferencesHelper.getEnvironment());
        AppComponentProvider.setConfig(createConfig());
        AppComponentProvider.setSecurityProviderInstaller(new SecurityProviderInstaller());
        AppComponentProvider.setConfigStore(new ConfigStore());
    }


    public static void startTelemetry(Context context) {
        PreferencesHelper.setTelemetry(context, new TelemetryFactory(context)
                .create(context));
    }

    public static AppConfig createConfig() {
        HostCodec codec = new HostCodec();
        String player = codec.decode(PreferencesHelper.getPlayerHost());
        String alternate = PreferencesHelper.getAlternateHost();
        // With no alternate host stored, the literal "api" is used as is and is not passed through
        // the codec.
        String api = alternate != null ? codec.decode(alternate) : "api";
        return new AppConfig(PreferencesHelper.getBaseDomain(), player, api);
    }

}
