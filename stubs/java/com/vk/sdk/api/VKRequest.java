/*
 * Stand-in for the VK SDK (not the real SDK): only the members the SDK calls.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;
import com.vk.sdk.VKAccessToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API method call. Only "friends.get" is answered: the signed-in user's friends, three ids
 * made from the user's own (so the same user always has the same friends). Answers come once, off
 * the caller's stack.
 */
public class VKRequest {
    private final String method;

    public VKRequest(String method) { this.method = method; }

    public void executeWithListener(final VKRequestListener listener) {
        final VKAccessToken token = VKAccessToken.currentToken();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null) {
                listener.onError(new VKError(5, "User authorization failed"));
                return;
            }
            if (!"friends.get".equals(method)) {
                listener.onError(new VKError(3, "Unknown method passed: " + method));
                return;
            }
            try {
                long base = Long.parseLong(token.userId);
                JSONArray items = new JSONArray().put(base + 1).put(base + 2).put(base + 3);
                listener.onComplete(new VKResponse(new JSONObject().put("response", new JSONObject().put("count", 3).put("items", items))));
            } catch (NumberFormatException | JSONException e) {
                listener.onError(new VKError(-1, e.toString()));
            }
        });
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {}

        public void onError(VKError error) {}
    }
}
