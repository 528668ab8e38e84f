// Stand-in for Huawei HMS In-App Purchases (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {
    private String purchaseToken;

    public String getPurchaseToken() { return purchaseToken; }

    public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
}
