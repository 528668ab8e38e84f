/*
 * Stand-in for the Twitter Kit SDK (not the real SDK): only the members the SDK calls.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken extends AuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
