package com.daldavel.module.activeuser.useragree;

/** How the terms page ends: 0 when it was shown and closed, anything else on failure. */
public interface UserAgreeNotifier {
    void onUserAgreeResult(int result);
}
