/*
 * Shows a notification-stream screen that can appear as a dialog, nesting the base fragment's own
 * view inside a wrapper layout. Between onStart and onStop it subscribes to the default EventBus
 * and closes its dialog on any conversation or feature navigation event. While a dialog exists,
 * its window is given a dim amount of zero.
 */
package app.device;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fenrotor.client.AppFragment;

import app.talnovik.FragmentType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import navigation.ConversationNavigateEvent;
import navigation.FeatureNavigateEvent;

public class ConversationDialogFragment extends AppFragment {

    @Override
    public FragmentType.Screen getFragmentType() {
        return FragmentType.Screen.NOTIFICATION_STREAM_WEB_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(LayoutIds.notificationStream, container, false);
        ViewGroup containerFragmentRoot = root.findViewById(IdIds.fragmentContainer);
        // The base view is created against the inner container, attached to it by hand, and the
        // outer root is returned instead.
        View v = super.onCreateView(inflater, containerFragmentRoot, savedInstanceState);
        containerFragmentRoot.addView(v);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second registration of the same subscriber, so this must stay paired
        // with the unregister in onStop.
        EventBus.getDefault().register(this);
        Dialog dialog = getDialog();

        // With no dialog, the window setup is skipped.
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();

            // no visible dimming behind the dialog
            attributes.dimAmount = 0;

            // dim-behind flag, used together with the zero dim amount
            attributes.flags = attributes.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            window.setAttributes(attributes);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN mode delivers on the main thread, where the dialog can be dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigateToConversationEvent(ConversationNavigateEvent event) {
        if (isDialogShowing()) {
            getDialog().dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigateToFeatureEvent(FeatureNavigateEvent event) {
        if (isDialogShowing()) {
            getDialog().dismiss();
        }
    }
}
