// Stand-in for Huawei HMS In-App Purchases (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final JSONObject json;

    public InAppPurchaseData(String purchaseData) throws JSONException {
        this.json = new JSONObject(purchaseData);
    }

    public int getPurchaseType() { return json.optInt("purchaseType"); }

    public String getProductId() { return json.optString("productId", null); }

    public String getPurchaseToken() { return json.optString("purchaseToken", null); }

    public String getOrderID() { return json.optString("orderId", null); }

    public int getKind() { return json.optInt("kind"); }
}
