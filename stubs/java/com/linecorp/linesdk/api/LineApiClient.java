/*
 * Stand-in for the LINE SDK (not the real SDK): only the members the SDK calls.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineApiClient {
    private static volatile LineCredential credential;
    private static volatile LineProfile profile;

    LineApiClient() {}

    /** Kept by a login through LineLoginApi, until logout. */
    public static void signedIn(LineCredential c, LineProfile p) {
        credential = c;
        profile = p;
    }

    public LineApiResponse<LineCredential> verifyToken() {
        LineCredential c = credential;
        // Unlike the real client, which checks the token with the LINE server, this stub only
        // looks at the credential kept by signedIn.
        return new LineApiResponse<>(c != null ? LineApiResponseCode.SUCCESS : LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, c);
    }

    public LineApiResponse<LineProfile> getProfile() {
        LineProfile p = profile;
        return new LineApiResponse<>(p != null ? LineApiResponseCode.SUCCESS : LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, p);
    }

    public LineApiResponse<Object> logout() {
        credential = null;
        profile = null;
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, null);
    }
}
