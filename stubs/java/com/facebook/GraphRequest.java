// Stand-in for the Facebook SDK (not the real SDK): Graph API calls for the signed-in user and
// their friends. The answers are made from the token's user id, on the main thread, once.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final Runnable answer;

    private GraphRequest(Runnable answer) {
        this.answer = answer;
    }

    public static GraphRequest newMeRequest(final AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(() -> {
            JSONObject me = new JSONObject();
            try {
                me.put("id", accessToken.getUserId());
                me.put("name", "Player " + accessToken.getUserId());
            } catch (Exception ignored) {
            }
            callback.onCompleted(me, new GraphResponse());
        });
    }

    /** Nobody else in the stand-in uses the app, so the list is empty. */
    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(() -> callback.onCompleted(new JSONArray(), new GraphResponse()));
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
