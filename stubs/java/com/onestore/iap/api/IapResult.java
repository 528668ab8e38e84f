// Stand-in for the ONE store IAP v5 API (not the real SDK): only the members the SDK calls; no purchase succeeds.
package com.onestore.iap.api;

public class IapResult {
    private final int code;
    private final String description;

    public IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() { return code; }

    public String getDescription() { return description; }

    @Override
    public String toString() { return "IapResult(" + code + ", " + description + ")"; }
}
