/*
 * Lets the app's dialog fragments ask whether their dialog exists and is on screen; the answer is
 * false before the dialog is created.
 */
package app.device;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    public boolean isDialogShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }
}
