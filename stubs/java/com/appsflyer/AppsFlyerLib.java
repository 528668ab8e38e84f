/*
 * Stand-in for the AppsFlyer attribution SDK, 4.x API (not the real SDK): keeps what it is given
 * in memory, sends nothing anywhere and reports no conversion data.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    String devKey;
    AppsFlyerConversionListener conversionListener;
    boolean tracking;
    String customerUserId;
    final List<String> trackedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void startTracking(Application application) {
        tracking = true;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        trackedEvents.add(eventName);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }
}
