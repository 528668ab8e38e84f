// Stand-in for the Facebook SDK (not the real SDK): a Graph API answer; the stand-in never fails.
package com.facebook;

public class GraphResponse {
    public Object getError() {
        return null;
    }
}
