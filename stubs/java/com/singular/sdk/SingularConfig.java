/*
 * Stand-in for the Singular SDK's configuration (not the real SDK): holds the values it is given.
 */
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    final String secret;
    public boolean enableLogging;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
