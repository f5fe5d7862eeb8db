/*
 * Checks that a broadcast arriving before start-up has run both logs its receipt and leaves the
 * app configured. The test resets the initialization flag and the config, sends a package-replaced
 * broadcast to this package, and idles the main looper so the receiver runs.
 */
package app.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.startup.AppInitializer;

import config.AppComponentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BroadcastLogReceiverTest {
    @Test
    public void aBroadcastIsLoggedAndMakesSureTheAppIsWired() {
        Context context = RuntimeEnvironment.getApplication();
        AppInitializer.initialized.set(false); // as in a process that a broadcast started
        AppComponentProvider.setConfig(null);

        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver is expected to log its own class and method name as the message.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("app.device.BroadcastLogReceiver:onReceive")));
        assertNotNull(AppComponentProvider.getConfig());
    }
}
