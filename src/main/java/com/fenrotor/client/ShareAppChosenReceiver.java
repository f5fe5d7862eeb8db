package com.fenrotor.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sharing.ShareSheetManager;

/**
 * Receives the share sheet's report of the app the user chose (Intent.EXTRA_CHOSEN_COMPONENT).
 */
public class ShareAppChosenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ShareSheetManager.getInstance().onTargetChosen(intent);
    }
}
