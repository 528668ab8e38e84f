/*
 * Stand-in for the Singular attribution SDK (not the real SDK): keeps what it is given in memory
 * and sends nothing anywhere.
 */
package com.singular.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Singular {
    static SingularConfig config;
    static String fcmToken;
    static String customUserId;
    static boolean under13;
    static final List<String> events = new ArrayList<>();

    private Singular() {
    }

    /**
     * Init always reports success, whatever the config holds.
     */
    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        return true;
    }

    public static void setFCMDeviceToken(String token) {
        fcmToken = token;
    }

    public static boolean event(String name) {
        events.add(name);
        return true;
    }

    /**
     * The arguments are dropped; only the event name is recorded.
     */
    public static boolean event(String name, Object... args) {
        events.add(name);
        return true;
    }

    public static void trackingUnder13() {
        under13 = true;
    }

    public static void setCustomUserId(String id) {
        customUserId = id;
    }

    public static void unsetCustomUserId() {
        customUserId = null;
    }
}
