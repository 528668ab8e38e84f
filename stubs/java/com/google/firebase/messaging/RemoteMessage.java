/*
 * Stand-in for Firebase Cloud Messaging (not the real SDK): only the members the push area calls.
 * It hands out one made-up registration token per process and delivers no messages.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
