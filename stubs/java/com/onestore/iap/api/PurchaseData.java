// Stand-in for the ONE store IAP v5 API (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.onestore.iap.api;

public class PurchaseData {
    private String orderId = "";
    private String productId = "";
    private String purchaseId = "";
    private String developerPayload = "";
    private String purchaseData = "";
    private String signature = "";

    public PurchaseData() {}

    public String getOrderId() { return orderId; }

    public String getProductId() { return productId; }

    public String getPurchaseId() { return purchaseId; }

    public String getDeveloperPayload() { return developerPayload; }

    public String getPurchaseData() { return purchaseData; }

    public String getSignature() { return signature; }
}
