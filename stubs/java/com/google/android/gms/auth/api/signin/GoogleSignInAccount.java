/*
 * Stand-in for Google sign-in (not the real SDK): only the members the SDK calls. The account is made from
 * the app's package and server client id, so the same device and app always sign in as the same user.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String clientId;

    GoogleSignInAccount(String id, String clientId) {
        this.id = id;
        this.clientId = clientId;
    }

    public String getId() { return id; }

    public String getIdToken() { return "idtoken-" + id + "-" + clientId; }

    public String getServerAuthCode() { return "authcode-" + id; }

    public String getDisplayName() { return "Player " + id.substring(Math.max(0, id.length() - 4)); }

    public Uri getPhotoUrl() { return null; }
}
