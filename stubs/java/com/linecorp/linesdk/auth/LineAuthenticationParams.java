/*
 * Stand-in for the LINE SDK (not the real SDK): only the members the SDK calls.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only scopes; this stub drops the bot prompt, which the LINE SDK stores.
 */
public class LineAuthenticationParams {
    public enum BotPrompt { normal, aggressive }

    private final List<Scope> scopes;

    private LineAuthenticationParams(List<Scope> scopes) { this.scopes = scopes; }

    public List<Scope> getScopes() { return scopes; }

    public static final class Builder {
        private List<Scope> scopes = new ArrayList<>();

        public Builder botPrompt(BotPrompt botPrompt) { return this; }

        public Builder scopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public LineAuthenticationParams build() { return new LineAuthenticationParams(scopes); }
    }
}
