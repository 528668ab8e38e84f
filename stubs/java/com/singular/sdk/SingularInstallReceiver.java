/*
 * Stand-in for the Singular SDK's install-referrer receiver (not the real SDK): does nothing.
 */
package com.singular.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingularInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
