/*
 * Shows LeaveAppDialog on a plain activity and checks its message and both buttons. show() returns
 * the dialog, and the boolean array lets the lambda record whether the confirm listener ran.
 */
package com.fenrotor.client.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeaveAppDialogTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so it can host a
     * dialog.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AlertDialog show(boolean[] confirmed) {
        // A lambda can't assign a captured local, so confirmed is a one-element array.
        new LeaveAppDialog().showLeaveAppDialog(activity, () -> confirmed[0] = true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to leave the app?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void confirmDismissesAndCallsTheListener() {
        boolean[] confirmed = {false};
        AlertDialog dialog = show(confirmed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal and listener work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(confirmed[0]);
    }

    @Test
    public void cancelOnlyDismisses() {
        boolean[] confirmed = {false};
        AlertDialog dialog = show(confirmed);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The cancel button dismisses without calling the listener.
        assertFalse(confirmed[0]);
    }
}
