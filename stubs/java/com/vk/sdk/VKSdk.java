/*
 * Stand-in for the VK SDK (not the real SDK): only the members the SDK calls.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.vk.sdk.api.VKError;

public final class VKSdk {
    public static final int REQUEST_CODE = 0xA1B;
    static final String EXTRA_USER_ID = "vk_user_id";

    private static volatile String appId = "";
    static volatile VKAccessToken token;

    private VKSdk() {}

    public static void initialize(Context context, int appId) { VKSdk.appId = String.valueOf(appId); }

    public static boolean isLoggedIn() { return token != null; }

    /** Opens the VK login screen (an activity for result); its answer comes through onActivityResult. */
    public static void login(Activity activity, String... scope) {
        String userId = String.valueOf(Math.abs((activity.getPackageName() + "/" + appId).hashCode()));
        activity.startActivityForResult(new Intent("com.vk.sdk.LOGIN").putExtra(EXTRA_USER_ID, userId), REQUEST_CODE);
    }

    /** The login screen's answer: a user made from the app id and package, or a cancel. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) return false;
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (userId == null) {
            callback.onError(new VKError(VKError.VK_CANCELED, "canceled"));
        } else {
            token = new VKAccessToken("vk-token-" + userId, userId);
            callback.onResult(token);
        }
        return true;
    }

    public static void logout() { token = null; }
}
