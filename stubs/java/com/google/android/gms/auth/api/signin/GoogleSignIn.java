/*
 * Stand-in for Google sign-in (not the real SDK): only the members the SDK calls. A result intent without an
 * account (the user backed out) answers a cancel.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static volatile GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /**
     * Scopes are ignored here: any non-null account counts as having them, unlike Google sign-in,
     * which checks the scopes the account was granted.
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_ID);
        if (id == null || id.isEmpty()) {
            return Task.forException(new ApiException(CommonStatusCodes.SIGN_IN_CANCELLED));
        }
        signedIn = new GoogleSignInAccount(id, data.getStringExtra(GoogleSignInClient.EXTRA_CLIENT_ID));
        return Task.forResult(signedIn);
    }
}
