package app.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import navigation.FeatureNavigateEvent;

/**
 * Fragment to facilitate displaying Log out dialog UI and perform appropriate
 * analytics event logging.
 */
public class LogoutDialogFragment extends BaseDialogFragment {
    /**
     * Set through setLogoutListener; the positive button calls it without a null check.
     */
    public LogoutListener logoutListener;

    /**
     * Implement this interface to facilitate communication of User logout
     * confirmation to the parent.
     */
    public interface LogoutListener {

        /** Signifies confirmation to log out from parent. */
        void onLogoutConfirmed();
    }

    /** Set an implementation of {@link LogoutListener}. */
    public void setLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so navigation events reach this fragment
        // only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog
                .Builder(getActivity())
                .setMessage(StringIds.logoutMessage)
                .setPositiveButton(StringIds.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int btnIdx) {
                                // Analytics is logged before dismissal so the choice is recorded
                                // even if the listener leaves the screen.
                                AnalyticsLogger.logEvent("logout",
                                        "yes");
                                dialog.dismiss();
                                // Called after the dialog is dismissed, so the listener acts with
                                // the dialog already closing.
                                logoutListener.onLogoutConfirmed();
                            }
                        })
                .setNegativeButton(StringIds.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int btnIdx) {
                                AnalyticsLogger.logEvent("logout",
                                        "no");
                                dialog.dismiss();
                            }
                        }).create();
    }

    /**
     * The fragment owns its dialog's cancel listener (a listener set on the builder is replaced),
     * so cancelling is handled here.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, by back press or touching outside, is logged as "no", the
        // same as the negative button.
        AnalyticsLogger.logEvent("logout",
                "no");
        dialog.dismiss();
    }

    /**
     * Any feature navigation closes this dialog; delivered on the main thread because it touches
     * the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigatToFeatureEvent(FeatureNavigateEvent featureNavigateEvent) {
        if (isDialogShowing()) {
            getDialog().dismiss();
        }
    }
}
