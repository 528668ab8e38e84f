/*
 * Stand-in for the LINE SDK (not the real SDK): only the members the SDK calls.
 */
package com.linecorp.linesdk;

public class LineCredential {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) { this.accessToken = accessToken; }

    public LineAccessToken getAccessToken() { return accessToken; }
}
