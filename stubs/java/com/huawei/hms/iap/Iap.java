// Stand-in for Huawei HMS In-App Purchases (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.huawei.hms.iap;

import android.app.Activity;

public final class Iap {
    private Iap() {}

    public static IapClient getIapClient(Activity activity) { return new IapClient(); }
}
