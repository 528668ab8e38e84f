// Stand-in for Google Play Billing (not the real SDK): only the members the SDK calls; answers unpaid unless a test sets it to paid.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    @Override
    public String toString() { return "BillingResult(" + responseCode + ", " + debugMessage + ")"; }
}
