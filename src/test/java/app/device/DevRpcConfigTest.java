/*
 * Checks how the dev RPC override is stored, read back and turned into the configuration string
 * the native engine fetches. Dev RPC is switched on by a system property.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fenrotor.engine.jni.NativeSettingsInterface;
import com.fenrotor.gloop.Loader;

import config.AppComponentProvider;
import config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevRpcConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void engineWithDevRpc() {
        // Loads the native library so that nativeGetDevRpcConfiguration can be called.
        Loader.get().load();
        System.setProperty("engine.devRpcEnabled", "true");
        // Clears the in-memory override so each test starts from the preferences.
        DevRpcConfig.ipPortOverride = null;
    }

    @After
    public void reset() {
        System.clearProperty("engine.devRpcEnabled");
        AppComponentProvider.setConfig(null);
    }

    @Test
    public void overrideIsKeptAndHandedToTheEngine() {
        AppComponentProvider.setConfig(new AppConfig("example.test", "www", "api"));
        DevRpcConfig.setIpPortOverride(context, "127.0.0.1:7000");
        assertEquals("url=https://www.example.test/bundles/ip.txt;ipPortOverride=127.0.0.1:7000",
                NativeSettingsInterface.nativeGetDevRpcConfiguration());

        DevRpcConfig.ipPortOverride = null; // a new process reads it back from the preferences
        assertEquals("127.0.0.1:7000", DevRpcConfig.getIpPortOverride(context));
        DevRpcConfig.setIpPortOverride(context, null);
        // Setting null leaves the override part empty.
        assertEquals("url=https://www.example.test/bundles/ip.txt;ipPortOverride=",
                DevRpcConfig.getDevRpcConfiguration(context));
    }

    @Test
    public void emptyBaseUrlGivesAnEmptyUrlAndDisabledEngineGetsNothing() {
        AppComponentProvider.setConfig(new AppConfig("", "www", "api"));
        DevRpcConfig.setIpPortOverride(context, "127.0.0.1:7001");
        // An empty domain gives an empty url field.
        assertEquals("url=;ipPortOverride=127.0.0.1:7001", NativeSettingsInterface.nativeGetDevRpcConfiguration());

        System.setProperty("engine.devRpcEnabled", "false");
        DevRpcConfig.setIpPortOverride(context, "127.0.0.1:7002");
        assertEquals("url=;ipPortOverride=127.0.0.1:7001", DevRpcConfig.getDevRpcConfiguration(context));
    }
}
