/*
 * Stand-in for the Twitter Kit SDK (not the real SDK): only the members the SDK calls.
 */
package com.twitter.sdk.android.core;

/** Lets the identity package read what Twitter.initialize was given. */
public final class TwitterStandInAccess {
    private TwitterStandInAccess() {}

    public static String consumerKey() {
        TwitterConfig c = Twitter.getConfig();
        return c == null || c.authConfig == null ? "" : c.authConfig.getConsumerKey();
    }
}
