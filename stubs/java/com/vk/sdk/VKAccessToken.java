/*
 * Stand-in for the VK SDK (not the real SDK): only the members the SDK calls.
 */
package com.vk.sdk;

public class VKAccessToken {
    public final String accessToken;
    public final String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public static VKAccessToken currentToken() { return VKSdk.token; }
}
