// Stand-in for the Amazon In-App Purchasing API (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

public final class PurchaseResponseBuilder {
    private RequestId requestId;
    private PurchaseResponse.RequestStatus requestStatus;
    private UserData userData;
    private Receipt receipt;

    public PurchaseResponseBuilder setRequestId(RequestId requestId) { this.requestId = requestId; return this; }

    public PurchaseResponseBuilder setRequestStatus(PurchaseResponse.RequestStatus status) { this.requestStatus = status; return this; }

    public PurchaseResponseBuilder setUserData(UserData userData) { this.userData = userData; return this; }

    public PurchaseResponse build() { return new PurchaseResponse(requestId, requestStatus, userData, receipt); }
}
