/*
 * Stand-in for the LINE SDK (not the real SDK): only the members the SDK calls.
 */
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String tokenString;

    public LineAccessToken(String tokenString) { this.tokenString = tokenString; }

    public String getTokenString() { return tokenString; }
}
