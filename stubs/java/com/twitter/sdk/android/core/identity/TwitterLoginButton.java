/*
 * Stand-in for the Twitter Kit SDK (not the real SDK): only the members the SDK calls.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Activity activity) { super(activity); }

    public void setCallback(Callback<TwitterSession> callback) { this.callback = callback; }

    public Callback<TwitterSession> getCallback() { return callback; }

    /**
     * Signs in at once (answered once, off the caller's stack) as a user made from the app's
     * package and consumer key.
     */
    @Override
    public boolean performClick() {
        final Callback<TwitterSession> cb = callback;
        if (cb == null) return false;
        String seed = getContext().getPackageName() + "/" + com.twitter.sdk.android.core.TwitterStandInAccess.consumerKey();
        long userId = Math.abs((long) seed.hashCode());
        final TwitterSession session = new TwitterSession(new TwitterAuthToken("tw-token-" + userId, "tw-secret-" + userId), userId, "user" + userId);
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        new Handler(Looper.getMainLooper()).post(() -> cb.success(new Result<>(session, null)));
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
