/*
 * Stand-in for Google sign-in (not the real SDK): only the members the SDK calls. silentSignIn succeeds only after a
 * sign-in through the intent; the intent carries what the account is made from.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT_ID = "account_id";
    static final String EXTRA_CLIENT_ID = "client_id";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        return account != null ? Task.forResult(account) : Task.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
    }

    public Intent getSignInIntent() {
        String clientId = options.serverClientId == null ? "" : options.serverClientId;
        String accountId = String.valueOf(Math.abs((context.getPackageName() + "/" + clientId).hashCode()));
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT_ID, accountId).putExtra(EXTRA_CLIENT_ID, clientId);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Task.forResult(null);
    }
}
