/*
 * Stand-in for the Twitter Kit SDK (not the real SDK): only the members the SDK calls.
 */
package com.twitter.sdk.android.core.models;

public class User {
    public final long id;
    public final String profileImageUrlHttps;

    public User(long id, String profileImageUrlHttps) {
        this.id = id;
        this.profileImageUrlHttps = profileImageUrlHttps;
    }
}
