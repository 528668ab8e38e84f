// Stand-in for Google Play Billing (not the real SDK): only the members the SDK calls; answers unpaid unless a test sets it to paid.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;
    String developerPayload;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String token) { params.purchaseToken = token; return this; }

        public Builder setDeveloperPayload(String payload) { params.developerPayload = payload; return this; }

        public ConsumeParams build() { return params; }
    }
}
