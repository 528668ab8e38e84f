// Stand-in for the Amazon In-App Purchasing API (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.UserData;

public final class UserDataBuilder {
    private String userId;
    private String marketplace;

    public UserDataBuilder setUserId(String userId) { this.userId = userId; return this; }

    public UserDataBuilder setMarketplace(String marketplace) { this.marketplace = marketplace; return this; }

    public UserData build() { return new UserData(userId, marketplace); }
}
