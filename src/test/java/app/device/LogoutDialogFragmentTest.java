/*
 * Checks the logout dialog's buttons, cancelling and navigation. Each choice logs one event to
 * EventStream and closes the dialog, and only the positive button calls the logout listener.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import events.EventStream;

import navigation.FeatureNavigateEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogoutDialogFragmentTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private LogoutDialogFragment fragment;
    /**
     * Counts listener calls, so a test can tell a confirmed logout from a declined one.
     */
    private int confirmed;

    @Before
    public void show() {
        // Drains events left by earlier work, so each check sees only this dialog's events.
        EventStream.drain();
        fragment = new LogoutDialogFragment();
        fragment.setLogoutListener(() -> confirmed++);
        fragment.show(activity.getSupportFragmentManager(), "logout");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isDialogShowing());
    }

    /**
     * Idles the main looper so the click is handled. It then expects exactly one event, with
     * target logout and the given choice as context, and a closed dialog.
     */
    private void assertLogged(String choice) {
        shadowOf(Looper.getMainLooper()).idle();
        List<EventStream.Event> events = EventStream.drain();
        assertEquals(1, events.size());
        assertEquals("logout", events.get(0).target);
        assertEquals(choice, events.get(0).context);
        assertFalse(fragment.isDialogShowing());
    }

    @Test
    public void yesLogsAndCallsTheListener() {
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertLogged("yes");
        assertEquals(1, confirmed);
    }

    @Test
    public void noAndCancelLogNoWithoutTheListener() {
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertLogged("no");
        // Opens a fresh dialog, since the negative click closed the first one.
        show();
        // Cancelling, as by back or an outside touch, logs no, just like the negative button.
        fragment.getDialog().cancel();
        assertLogged("no");
        assertEquals(0, confirmed);
    }

    @Test
    public void featureNavigationClosesTheDialog() {
        EventBus.getDefault().post(new FeatureNavigateEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isDialogShowing());
        // Closing the dialog through navigation logs no choice at all.
        assertTrue(EventStream.drain().isEmpty());
    }
}
