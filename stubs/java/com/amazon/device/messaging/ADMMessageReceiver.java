/*
 * Stand-in for Amazon Device Messaging (not the real SDK): the receiver that hands ADM's
 * broadcasts to the app's handler service. Here it receives nothing.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    public ADMMessageReceiver(Class<?> handlerClass) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
