// Stand-in for Huawei HMS In-App Purchases (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.huawei.hms.iap.util;

import android.content.Intent;
import com.huawei.hms.iap.entity.OrderStatusCode;

public final class IapClientHelper {
    private IapClientHelper() {}

    public static int parseRespCodeFromIntent(Intent data) {
        return data == null ? OrderStatusCode.ORDER_STATE_FAILED : data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED);
    }

    public static String parseRespMessageFromIntent(Intent data) {
        return data == null ? "" : String.valueOf(data.getStringExtra("errMsg"));
    }
}
