// Stand-in for Google Play Billing (not the real SDK): only the members the SDK calls; answers unpaid unless a test sets it to paid.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String accountId;
    String oldSku;
    int prorationMode;

    public static Builder newBuilder() { return new Builder(); }

    public static final class ProrationMode {
        public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;

        private ProrationMode() {}
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails details) { params.skuDetails = details; return this; }

        public Builder setAccountId(String accountId) { params.accountId = accountId; return this; }

        public Builder setOldSku(String oldSku) { params.oldSku = oldSku; return this; }

        public Builder setReplaceSkusProrationMode(int mode) { params.prorationMode = mode; return this; }

        public BillingFlowParams build() { return params; }
    }
}
