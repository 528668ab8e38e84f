/*
 * Stand-in for Amazon Device Messaging (not the real SDK): only the members the push area calls.
 * It reports no ADM support (this is no Amazon device), so nothing registers.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    public ADM(Context context) {
    }

    public boolean isSupported() {
        return false;
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
    }
}
