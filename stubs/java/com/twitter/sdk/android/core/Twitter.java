/*
 * Stand-in for the Twitter Kit SDK (not the real SDK): only the members the SDK calls.
 */
package com.twitter.sdk.android.core;

public final class Twitter {
    private static volatile TwitterConfig config;

    private Twitter() {}

    public static void initialize(TwitterConfig twitterConfig) { config = twitterConfig; }

    static TwitterConfig getConfig() { return config; }
}
