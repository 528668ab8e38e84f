/*
 * Stand-in for the Adjust attribution SDK (not the real SDK): keeps what it is given in memory
 * and sends nothing anywhere.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Adjust {
    static AdjustConfig config;
    static final Map<String, String> sessionParameters = new HashMap<>();
    static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    static String pushToken;
    static boolean resumed;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionParameters.put(key, value);
    }

    public static void removeSessionCallbackParameter(String key) {
        sessionParameters.remove(key);
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    /**
     * Only appends the event to an in-memory list, unlike the Adjust SDK, which sends it to its
     * servers.
     */
    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }
}
