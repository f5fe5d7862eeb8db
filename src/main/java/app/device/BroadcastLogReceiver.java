/*
 * Receives any broadcast it is registered for, logs the receipt with its class name, then passes
 * the context on to BroadcastHandler.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import broadcast.BroadcastHandler;
import logging.Logger;

public class BroadcastLogReceiver
extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("rbx.broadcast", this.getClass().getName() + ":onReceive");
        BroadcastHandler.handle(context);
    }
}
