package com.fenrotor.client.shortcuts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The launcher's callback once it has pinned a shortcut that PinShortcutHandler asked for. */
class PinShortcutConfirmationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PinShortcutHandler.onPinConfirmed(intent.getLongExtra(PinShortcutHandler.EXTRA_PLACE_ID, 0L))
    }
}
