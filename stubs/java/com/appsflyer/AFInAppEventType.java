/*
 * Stand-in for the AppsFlyer SDK's event types (not the real SDK).
 */
package com.appsflyer;

public final class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";

    private AFInAppEventType() {
    }
}
