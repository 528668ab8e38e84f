/*
 * Stand-in for Google sign-in (not the real SDK): only the members the SDK calls. 
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, new Scope[]{new Scope("games")});

    final String serverClientId;
    private final Scope[] scopes;

    private GoogleSignInOptions(String serverClientId, Scope[] scopes) {
        this.serverClientId = serverClientId;
        this.scopes = scopes;
    }

    public Scope[] getScopeArray() {
        return scopes.clone();
    }

    public static final class Builder {
        private String serverClientId;
        private final Scope[] scopes;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.scopes = options.scopes;
        }

        /**
         * requestEmail, requestId and requestProfile change nothing in this stub, while Google
         * sign-in adds what they ask for. requestIdToken and requestServerAuthCode only store the
         * client id.
         */
        public Builder requestEmail() { return this; }

        public Builder requestId() { return this; }

        public Builder requestProfile() { return this; }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, scopes);
        }
    }
}
