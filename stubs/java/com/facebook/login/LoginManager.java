// Stand-in for the Facebook SDK (not the real SDK): login signs in, without any UI, a user whose
// id is made from the app's package name; the callback fires once, on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final String appId = activity.getPackageName();
        final String userId = String.valueOf(Math.abs((long) appId.hashCode()) + 100000000000L);
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = new AccessToken("fb-token-" + userId, appId, userId);
            AccessToken.setCurrentAccessToken(token);
            if (target != null) target.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
