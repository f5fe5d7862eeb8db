/*
 * Static helper that shows a string resource, given by id, as a long-duration toast in the given
 * context.
 */
package util;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Shows a message as a long toast.
 */
public final class ToastHelper {
    private ToastHelper() {}

    public static void show(Context context, @StringRes int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
}
