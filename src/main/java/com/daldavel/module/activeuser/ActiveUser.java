package com.daldavel.module.activeuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.ModuleManager;
import com.galvivo.Permission;
import com.galvivo.PlatformHelper;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.auth.AuthNetwork;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.permission.CheckPermission;
import com.prilerex.hiveprotocol.activeuser.GetNotice;
import com.prilerex.hiveprotocol.activeuser.UpdateDid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The engine bridge's device session: start registers the device (its did) with the server and
 * tells the ActiveUserNotifier; the rest shows the terms, the notice and the permission pages the
 * engine asks for. Callbacks arrive on the main thread.
 */
public class ActiveUser {
    private static final String TAG = "[ActiveUser]";

    public enum POPUP_STATE {
        CLOSE(0), UNSHOWN(1);

        private final int value;

        POPUP_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SHOW_POPUP {
        SHOW(0), NOT_SHOW(1);

        private final int value;

        SHOW_POPUP(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum REQUEST_PERMISSION_STATE {
        SUCCESS, ERROR, WRONG_TYPE_DATA, NOT_SUPPORT_OS_VERSION
    }

    public interface NoticeShowPopupCBWithData {
        void noticeShowPopupCBWithData(POPUP_STATE state);
    }

    public interface NoticePopupInfoCBWithData {
        void noticePopupInfoCBWithData(SHOW_POPUP show, String jsonData);
    }

    public interface RequestPermissionCBWithData {
        void requestPermissionCBWithData(REQUEST_PERMISSION_STATE state, String grantedJson, String deniedJson);
    }

    public interface PermissionViewDataCBWithData {
        void permissionViewDataCBWithData(String jsonData);
    }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean logged = false;
    private boolean showPermissionView = true;
    private ActiveUserNotifier activeUserNotifier;
    private UserAgreeNotifier userAgreeNotifier;

    public ActiveUser(Activity activity) {
        this.activity = activity;
    }

    private void log(String msg) {
        if (logged) LoggerImpl.INSTANCE.d(TAG, msg);
    }

    /** The device id the server gave this install; null before the first start. */
    public static String getDID() {
        return Property.Companion.getINSTANCE().getValue(AuthKeys.DID);
    }

    public void setServerId(String serverId) {
        ConfigurationImpl.INSTANCE.setServerId(serverId);
    }

    public void setGameLanguage(String gameLanguage) {
        ConfigurationImpl.INSTANCE.setHiveLanguage(gameLanguage, true);
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public void setActiveUserNotifier(ActiveUserNotifier notifier) {
        this.activeUserNotifier = notifier;
    }

    public void setUserAgreeNotifier(UserAgreeNotifier notifier) {
        this.userAgreeNotifier = notifier;
    }

    public void setEnableRequestStoragePermission() {
        CheckPermission.INSTANCE.setEnableRequestStoragePermission();
    }

    /** false leaves out the platform's permission page at start. */
    public void setIsShowPermissionView(boolean show) {
        this.showPermissionView = show;
    }

    public boolean isShowPermissionView() {
        return showPermissionView;
    }

    public void start() {
        start(ModuleManager.SERVER_STATE.LIVE_SERVER, true);
    }

    public void start(ModuleManager.SERVER_STATE serverState) {
        start(serverState, true);
    }

    /**
     * Registers the device: the server answers the did to keep. The server itself is the zone
     * Initialize set; [serverState] is only logged. [showNotice] true shows a pending notice once
     * the device is registered.
     */
    public void start(ModuleManager.SERVER_STATE serverState, final boolean showNotice) {
        log("start " + serverState + " showNotice=" + showNotice);
        AuthNetwork.ActiveUser.INSTANCE.updateDid().request((UpdateDid updateDid) -> {
            final boolean ok = updateDid.getResponse().isSuccess() && !updateDid.getResponse().getDid().isEmpty();
            if (ok) {
                Property.Companion.getINSTANCE().setValue(AuthKeys.DID, updateDid.getResponse().getDid(), Property.PropertySaveOption.SaveEmptyString);
                Property.Companion.getINSTANCE().writeProperties();
            }
            main.post(() -> {
                if (activeUserNotifier != null) activeUserNotifier.onActiveUserResult(ok ? 0 : -1);
                if (ok && showNotice) {
                    showNoticePopup(state -> log("notice " + state));
                }
            });
            return Unit.INSTANCE;
        });
    }

    public void showUserAgreeTerms() {
        showUserAgreeTerms(null);
    }

    /**
     * The terms page; [redirectURL] is only logged (the page returns to the game). It runs on the
     * active-user requests (get_agreement, which also keeps the server's country), as v1 Auth
     * does: the bridge never sets AuthV4 up.
     */
    public void showUserAgreeTerms(String redirectURL) {
        log("showUserAgreeTerms redirect=" + redirectURL);
        AuthImpl.INSTANCE.showTerms(result -> {
            if (userAgreeNotifier != null) userAgreeNotifier.onUserAgreeResult(result.isSuccess() ? 0 : -1);
        });
    }

    /** Asks the server for the notice; SHOW with its JSON when there is one to show. */
    public void getNoticePopupInfo(final NoticePopupInfoCBWithData callback) {
        AuthNetwork.ActiveUser.INSTANCE.getNotice().request((GetNotice getNotice) -> {
            final GetNotice.GetNoticeResponse response = getNotice.getResponse();
            final boolean show = response.isSuccess() && response.getNotice_show() == 1;
            String json = null;
            if (show) {
                try {
                    json = new JSONObject()
                            .put("title", response.getNotice_title())
                            .put("message", response.getNotice_message())
                            .put("button", response.getNotice_button())
                            .put("action", response.getNotice_action())
                            .put("url", response.getNotice_url())
                            .toString();
                } catch (Exception e) {
                    json = null;
                }
            }
            final String data = json;
            main.post(() -> callback.noticePopupInfoCBWithData(show ? SHOW_POPUP.SHOW : SHOW_POPUP.NOT_SHOW, data));
            return Unit.INSTANCE;
        });
    }

    /** Shows the server's notice, if any, as a plain dialog; CLOSE once it is closed. */
    public void showNoticePopup(final NoticeShowPopupCBWithData callback) {
        getNoticePopupInfo((show, jsonData) -> {
            if (show != SHOW_POPUP.SHOW || jsonData == null) {
                callback.noticeShowPopupCBWithData(POPUP_STATE.UNSHOWN);
                return;
            }
            JSONObject notice;
            try {
                notice = new JSONObject(jsonData);
            } catch (Exception e) {
                callback.noticeShowPopupCBWithData(POPUP_STATE.UNSHOWN);
                return;
            }
            String button = notice.optString("button");
            new AlertDialog.Builder(activity)
                    .setTitle(notice.optString("title"))
                    .setMessage(notice.optString("message"))
                    .setPositiveButton(button.isEmpty() ? "OK" : button, null)
                    .setOnDismissListener(dialog -> callback.noticeShowPopupCBWithData(POPUP_STATE.CLOSE))
                    .show();
        });
    }

    /** [json] is `{"requests":[permission, ...]}`; the answer lists granted and denied ones. */
    public void requestUserPermissions(String json, final RequestPermissionCBWithData callback) {
        List<String> requests = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("requests");
            for (int i = 0; i < array.length(); i++) requests.add(array.getString(i));
        } catch (Exception e) {
            callback.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, null, null);
            return;
        }
        PlatformHelper.INSTANCE.requestUserPermissions(requests, (ResultAPI result, List<String> granted, List<String> denied) -> {
            try {
                String grantedJson = new JSONObject().put("grantedList", new JSONArray(granted)).toString();
                String deniedJson = new JSONObject().put("deniedList", new JSONArray(denied)).toString();
                callback.requestPermissionCBWithData(
                        result.isSuccess() ? REQUEST_PERMISSION_STATE.SUCCESS : REQUEST_PERMISSION_STATE.ERROR, grantedJson, deniedJson);
            } catch (Exception e) {
                callback.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.ERROR, null, null);
            }
        });
    }

    /** The platform's permission page data, as its text form; null when there is none. */
    public void requestPermissionViewData(final PermissionViewDataCBWithData callback) {
        Permission.INSTANCE.requestPermissionViewData((result, data) ->
                callback.permissionViewDataCBWithData(result.isSuccess() && data != null ? data.toString() : null));
    }

    /** Sends the funnel step named [id] (a FunnelsTrack value); an unknown id is only logged. */
    public void sendFunnelsLogs(String id, String optionTag) {
        for (AnalyticsImpl.FunnelsTrack track : AnalyticsImpl.FunnelsTrack.values()) {
            if (track.getValue().equals(id)) {
                AnalyticsImpl.INSTANCE.sendUserEntryFunnelsLogs(track);
                return;
            }
        }
        log("sendFunnelsLogs unknown id " + id + " tag " + optionTag);
    }
}
