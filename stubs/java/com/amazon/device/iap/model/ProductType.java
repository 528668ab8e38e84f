// Stand-in for the Amazon In-App Purchasing API (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
