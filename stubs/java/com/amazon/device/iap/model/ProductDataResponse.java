// Stand-in for the Amazon In-App Purchasing API (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() { return requestStatus; }

    public Map<String, Product> getProductData() { return productData; }

    @Override
    public String toString() { return "ProductDataResponse(" + requestId + ", " + requestStatus + ", " + productData + ")"; }
}
