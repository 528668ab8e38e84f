// Stand-in for Google Play Billing (not the real SDK): only the members the SDK calls; answers unpaid unless a test sets it to paid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
