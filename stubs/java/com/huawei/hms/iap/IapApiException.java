// Stand-in for Huawei HMS In-App Purchases (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status) {
        super(status.getStatusMessage());
        this.status = status;
    }

    public int getStatusCode() { return status.getStatusCode(); }

    public Status getStatus() { return status; }
}
