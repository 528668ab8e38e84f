/*
 * Stand-in for the Tencent QQ SDK (not the real SDK): only the members the SDK calls.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    static final String EXTRA_OPEN_ID = "qq_open_id";

    private final String appId;
    private String openId;
    private String accessToken;

    private Tencent(String appId) { this.appId = appId; }

    public static Tencent createInstance(String appId, Context context) { return new Tencent(appId); }

    public boolean isSessionValid() { return openId != null && accessToken != null; }

    public String getOpenId() { return openId; }

    public String getAccessToken() { return accessToken; }

    /** Opens the QQ login screen (an activity for result); its answer comes through onActivityResultData. */
    public int login(Activity activity, String scope, IUiListener listener) {
        String openId = Integer.toHexString((activity.getPackageName() + "/" + appId).hashCode()).toUpperCase();
        activity.startActivityForResult(new Intent("com.tencent.qq.LOGIN").putExtra(EXTRA_OPEN_ID, openId), REQUEST_LOGIN);
        return 0;
    }

    /**
     * The login screen's answer: a user made from the app id and package, or a cancel when the
     * screen returned nothing. The answer fills the session of every instance handed here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        String openId = data == null ? null : data.getStringExtra(EXTRA_OPEN_ID);
        if (openId == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("openid", openId).put("access_token", "qq-token-" + openId).put("expires_in", "7776000"));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.toString(), null));
        }
        return true;
    }

    public void setOpenId(String openId) { this.openId = openId; }

    public void setAccessToken(String accessToken, String expiresIn) { this.accessToken = accessToken; }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }
}
