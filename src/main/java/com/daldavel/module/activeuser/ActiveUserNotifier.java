package com.daldavel.module.activeuser;

/** How ActiveUser.start ends: 0 when the device is known to the server, anything else on failure. */
public interface ActiveUserNotifier {
    void onActiveUserResult(int result);
}
