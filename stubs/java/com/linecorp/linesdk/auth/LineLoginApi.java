/*
 * Stand-in for the LINE SDK (not the real SDK): only the members the SDK calls. A login through the intent signs in a user made from the channel id and the app's package; a result without it is a cancel.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;

public final class LineLoginApi {
    static final String EXTRA_USER_ID = "line_user_id";

    private LineLoginApi() {}

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        String userId = "U" + Integer.toHexString((context.getPackageName() + "/" + channelId).hashCode());
        return new Intent("com.linecorp.linesdk.LOGIN").putExtra(EXTRA_USER_ID, userId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (userId == null) return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        LineProfile profile = new LineProfile(userId, "LINE " + userId.substring(Math.max(0, userId.length() - 4)), null);
        LineCredential credential = new LineCredential(new LineAccessToken("line-token-" + userId));
        LineApiClient.signedIn(credential, profile);
        return new LineLoginResult(LineApiResponseCode.SUCCESS, credential, profile);
    }
}
