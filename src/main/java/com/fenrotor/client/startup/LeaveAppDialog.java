/*
 * Shows a cancelable confirmation dialog and calls the listener's onConfirm only when the positive
 * button is pressed; the negative button or back dismisses it without a callback.
 */
package com.fenrotor.client.startup;

import android.app.AlertDialog;
import android.content.Context;

import app.device.StringIds;

import logging.Logger;

public class LeaveAppDialog
{
    private static final String TAG = "LeaveAppHelper";

    public interface LeaveAppListener
    {
        void onConfirm();
    }

    public void showLeaveAppDialog(Context context, LeaveAppListener listener)
    {
        Logger.info(TAG, "show: Leave-App dialog");
        AlertDialog dialog = new android.app.AlertDialog.Builder(context)
            .setMessage(StringIds.leaveAppMessage)
            .setPositiveButton(StringIds.leaveAppConfirmButton, (di, w) ->
            {
                di.dismiss();
                // Runs after dismissal; this is the only path out of the dialog that reaches the
                // caller.
                listener.onConfirm();
            })
            .setNegativeButton(StringIds.leaveAppCancelButton, (di, w) -> di.dismiss())
            .setCancelable(true)
            .create();
        dialog.show();
    }
}
