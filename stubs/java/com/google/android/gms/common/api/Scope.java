/*
 * Stand-in for Google Play services (common.api) (not the real SDK): only the members the SDK calls. 
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}
