// Stand-in for Huawei HMS In-App Purchases (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
