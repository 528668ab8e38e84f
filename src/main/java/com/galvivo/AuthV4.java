/*
 * Exposes the v4 sign-in API as static methods that each pass their arguments unchanged to the
 * AuthV4Impl singleton, and defines the value types and listener interfaces those methods use. No
 * state is kept here; results reach the caller only through the listener handed to each call.
 * ProviderType maps provider ids to constants, ProviderInfo, ProfileInfo and PlayerInfo carry
 * player data, and PlayerInfo can be turned into text and back through Android.INSTANCE. The
 * maintenance types describe server notices and their buttons, and their constructors and setters
 * turn null strings into empty ones so that readers rarely see null.
 */
package com.galvivo;

import com.galvivo.authv4.AuthV4Impl;
import com.galvivo.base.Android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in facade a game calls (v4). Every call is one thin step into {@link AuthV4Impl}: the
 * engine names its API from the caller two frames up (LoggerImpl.getCallMethodName(2)), so no call
 * here may add a frame of its own.
 *
 * Written in Java so that the SDK's Kotlin files can use the data types both as properties
 * (playerInfo.playerId) and through their getters (playerInfo.getPlayerId()), as they do.
 */
public final class AuthV4 {
    public static final String TAG = "AuthV4";

    /**
     * The private constructor keeps this a holder of static methods that is never instantiated.
     */
    private AuthV4() {
    }

    // region jobs

    public static void setup(AuthV4SetupListener listener) {
        // Keep each forwarding body a single direct call with no helper or wrapper in between,
        // because an extra frame would change the method name the engine records for the call.
        AuthV4Impl.INSTANCE.setup(listener);
    }

    public static void signIn(ProviderType providerType, AuthV4SignInListener listener) {
        AuthV4Impl.INSTANCE.signIn(providerType, listener);
    }

    public static void signOut(AuthV4SignOutListener listener) {
        AuthV4Impl.INSTANCE.signOut(listener);
    }

    public static void connect(ProviderType providerType, AuthV4ConnectListener listener) {
        AuthV4Impl.INSTANCE.connect(providerType, listener);
    }

    public static void disconnect(ProviderType providerType, AuthV4DisconnectListener listener) {
        AuthV4Impl.INSTANCE.disconnect(providerType, listener);
    }

    /**
     * The choice of player is reported through the same AuthV4SignInListener type that signIn
     * uses, so one handler can serve both calls.
     */
    public static void selectConflict(long selectedPlayerId, AuthV4SignInListener listener) {
        AuthV4Impl.INSTANCE.selectConflict(selectedPlayerId, listener);
    }

    public static void resolveConflict(AuthV4ResolveConflictListener listener) {
        AuthV4Impl.INSTANCE.resolveConflict(listener);
    }

    /**
     * The list of ids is handed over as is, and the answer arrives as a list of ProfileInfo
     * through AuthV4GetProfileListener.
     */
    public static void getProfile(ArrayList<Long> playerIdList, AuthV4GetProfileListener listener) {
        AuthV4Impl.INSTANCE.getProfile(playerIdList, listener);
    }

    public static void showSignIn(AuthV4SignInListener listener) {
        AuthV4Impl.INSTANCE.showSignIn(listener);
    }

    /**
     * Both player maps are passed through untouched, and whatever shape AuthV4Impl expects in them
     * is decided there.
     */
    public static void showConflictSelection(Map<String, Object> currentPlayerData,
                                             Map<String, Object> conflictPlayerData,
                                             AuthV4SignInListener listener) {
        AuthV4Impl.INSTANCE.showConflictSelection(currentPlayerData, conflictPlayerData, listener);
    }

    public static void showProfile(long playerId, AuthV4ShowProfileListener listener) {
        AuthV4Impl.INSTANCE.showProfile(playerId, listener);
    }

    public static void showCafe(AuthV4ShowCafeListener listener) {
        AuthV4Impl.INSTANCE.showCafe(listener);
    }

    public static void showInquiry(AuthV4ShowInquiryListener listener) {
        AuthV4Impl.INSTANCE.showInquiry(listener);
    }

    public static void showChatbotInquiry(String additionalInfo, AuthV4ShowChatbotInquiryListener listener) {
        AuthV4Impl.INSTANCE.showChatbotInquiry(additionalInfo, listener);
    }

    public static void showTerms(AuthV4ShowTermsListener listener) {
        AuthV4Impl.INSTANCE.showTerms(listener);
    }

    public static void showAdultConfirm(AuthV4AdultConfirmListener listener) {
        AuthV4Impl.INSTANCE.showAdultConfirm(listener);
    }

    public static void checkProvider(ProviderType providerType, AuthV4CheckProviderListener listener) {
        AuthV4Impl.INSTANCE.checkProvider(providerType, listener);
    }

    /**
     * isShow is forwarded unchanged, and the notices come back as a list of AuthV4MaintenanceInfo.
     */
    public static void checkMaintenance(boolean isShow, AuthV4MaintenanceListener listener) {
        AuthV4Impl.INSTANCE.checkMaintenance(isShow, listener);
    }

    /**
     * Uses the same listener type as checkMaintenance, so a single AuthV4MaintenanceListener can
     * handle both maintenance and blacklist answers.
     */
    public static void checkBlacklist(boolean isShow, AuthV4MaintenanceListener listener) {
        AuthV4Impl.INSTANCE.checkBlacklist(isShow, listener);
    }

    /**
     * Reuses the AuthV4CheckProviderListener type, so a provider change is delivered through
     * onDeviceProviderInfo, the same callback that checkProvider uses.
     */
    public static void setProviderChangedListener(AuthV4CheckProviderListener listener) {
        AuthV4Impl.INSTANCE.setProviderChangedListener(listener);
    }

    public static void reset() {
        AuthV4Impl.INSTANCE.reset();
    }

    public static void getProviderFriendsList(ProviderType providerType, AuthV4ProviderFriendsListener listener) {
        AuthV4Impl.INSTANCE.getProviderFriendsList(providerType, listener);
    }

    /** The signed-in player, or null before a sign-in. */
    public static PlayerInfo getPlayerInfo() {
        return AuthV4Impl.INSTANCE.getPlayerInfo();
    }

    public static boolean isAutoSignIn() {
        return AuthV4Impl.INSTANCE.isAutoSignIn();
    }

    /**
     * Kept only for existing callers; its listener type comes from the Permission class, not from
     * this one.
     */
    @Deprecated
    public static void requestPermissionViewData(Permission.PermissionViewDataListener listener) {
        AuthV4Impl.INSTANCE.requestPermissionViewData(listener);
    }

    // endregion

    // region types

    /**
     * The identity providers. value is the idp_id the server knows, and it is matched, ignoring
     * case, against the provider keys of hive_config (facebook, google, wechat, qq, vk, line,
     * twitter).
     */
    public enum ProviderType {
        /**
         * Every constant's value is spelled the same as its name, so getValue() and name() give
         * the same text for each one.
         */
        GUEST("GUEST"),
        HIVE("HIVE"),
        FACEBOOK("FACEBOOK"),
        GOOGLE("GOOGLE"),
        QQ("QQ"),
        WEIBO("WEIBO"),
        VK("VK"),
        WECHAT("WECHAT"),
        APPLE("APPLE"),
        /**
         * SIGNIN_APPLE is a separate constant with its own value, so
         * getProviderType("signin_apple") returns it and never returns APPLE.
         */
        SIGNIN_APPLE("SIGNIN_APPLE"),
        LINE("LINE"),
        TWITTER("TWITTER"),
        AUTO("AUTO");

        private final String value;

        ProviderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The type whose value equals [value] ignoring case; null for null or an unknown id. */
        public static ProviderType getProviderType(String value) {
            // The early return for null skips the loop entirely, so a null id yields null without
            // comparing anything.
            if (value == null) return null;
            // Comparison ignores case, so "google" and "Google" both give GOOGLE, while an id such
            // as "unknown" matches no value and falls through to null. Since every value is
            // distinct, at most one constant can match.
            for (ProviderType type : values()) {
                if (type.value.equalsIgnoreCase(value)) return type;
            }
            return null;
        }
    }

    /** One provider account linked to a player. */
    public static class ProviderInfo implements Serializable {
        /**
         * Serializable because PlayerInfo keeps these objects in its provider map, and the fixed
         * serialVersionUID keeps the class id steady from one build to the next.
         */
        private static final long serialVersionUID = 1L;

        private final ProviderType providerType;
        /**
         * The field starts as "", and both the constructor and the setter map null to "", so
         * getProviderUserId never returns null. providerAppId has no such guard and may still be
         * null.
         */
        private String providerUserId = "";
        private String providerAppId;

        public ProviderInfo(ProviderType providerType) {
            this.providerType = providerType;
        }

        public ProviderInfo(ProviderType providerType, String providerUserId) {
            this.providerType = providerType;
            this.providerUserId = providerUserId == null ? "" : providerUserId;
        }

        public ProviderType getProviderType() {
            return providerType;
        }

        public String getProviderUserId() {
            return providerUserId;
        }

        public void setProviderUserId(String providerUserId) {
            this.providerUserId = providerUserId == null ? "" : providerUserId;
        }

        public String getProviderAppId() {
            return providerAppId;
        }

        public void setProviderAppId(String providerAppId) {
            this.providerAppId = providerAppId;
        }

        @Override
        public String toString() {
            return "ProviderInfo{providerType=" + providerType + ", providerUserId='" + providerUserId
                    + "', providerAppId='" + providerAppId + "'}";
        }
    }

    /** A player's public profile. */
    public static class ProfileInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * playerId is 0 until it is set, while playerName and playerImageUrl stay null until set.
         */
        private long playerId = 0L;
        private String playerName;
        private String playerImageUrl;

        public ProfileInfo() {
        }

        public long getPlayerId() {
            return playerId;
        }

        public void setPlayerId(long playerId) {
            this.playerId = playerId;
        }

        public String getPlayerName() {
            return playerName;
        }

        public void setPlayerName(String playerName) {
            this.playerName = playerName;
        }

        public String getPlayerImageUrl() {
            return playerImageUrl;
        }

        public void setPlayerImageUrl(String playerImageUrl) {
            this.playerImageUrl = playerImageUrl;
        }

        @Override
        public String toString() {
            return "ProfileInfo{playerId=" + playerId + ", playerName='" + playerName
                    + "', playerImageUrl='" + playerImageUrl + "'}";
        }
    }

    /** The signed-in player: its profile, token, device id and linked providers. */
    public static class PlayerInfo extends ProfileInfo {
        private static final long serialVersionUID = 1L;

        /**
         * Both fields start as "" and their setters map null to "", so their getters never return
         * null.
         */
        private String playerToken = "";
        private String did = "";
        /**
         * The map is keyed by ProviderType, which allows at most one linked account per provider.
         * The setter turns null into a new empty map, so the getter never returns null. The getter
         * returns this live map and not a copy, so any change a caller makes alters the player
         * itself.
         */
        private HashMap<ProviderType, ProviderInfo> providerInfoData = new HashMap<>();

        public PlayerInfo() {
        }

        public String getPlayerToken() {
            return playerToken;
        }

        public void setPlayerToken(String playerToken) {
            this.playerToken = playerToken == null ? "" : playerToken;
        }

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did == null ? "" : did;
        }

        public HashMap<ProviderType, ProviderInfo> getProviderInfoData() {
            return providerInfoData;
        }

        public void setProviderInfoData(HashMap<ProviderType, ProviderInfo> providerInfoData) {
            this.providerInfoData = providerInfoData == null ? new HashMap<>() : providerInfoData;
        }

        /** Text kept in the property file (PLAYER_INFO_SERIALIZE); null when it can't be made. */
        public String serialize() {
            // The work is left entirely to Android.INSTANCE, which by the comment above may return
            // null.
            return Android.INSTANCE.serialize(this);
        }

        /** The player kept by serialize(); null for null, blank or unreadable text. */
        public static PlayerInfo deserialize(String serialized) {
            // Whitespace-only text such as "  " is rejected here, so Android.INSTANCE.deserialize
            // is never called with it.
            if (serialized == null || serialized.trim().isEmpty()) return null;
            Object value = Android.INSTANCE.deserialize(serialized);
            // The instanceof check turns text that decodes to some other type into null rather
            // than a ClassCastException. The same holds for a null result from deserialize.
            return value instanceof PlayerInfo ? (PlayerInfo) value : null;
        }

        @Override
        public String toString() {
            // playerToken is not part of this text, while did and the provider map are.
            return "PlayerInfo{playerId=" + getPlayerId() + ", playerName='" + getPlayerName()
                    + "', playerImageUrl='" + getPlayerImageUrl() + "', did='" + did
                    + "', providerInfoData=" + providerInfoData + "}";
        }
    }

    /**
     * What a maintenance or blacklist button does. The order of value matters: a dialog closed
     * without a button takes the highest of EXIT and its extra buttons' actions.
     */
    public enum AuthV4MaintenanceActionType {
        /**
         * The values rise OPEN_URL 1, EXIT 2, DONE 3, TIMEOVER 4. For example, a dialog closed
         * with extra buttons OPEN_URL and DONE takes the highest of 2, 1 and 3, which is 3, and so
         * ends as DONE.
         */
        OPEN_URL(1),
        EXIT(2),
        DONE(3),
        TIMEOVER(4),
        /**
         * UNDEFINED is the only constant with a value below 1.
         */
        UNDEFINED(-1);

        private final int value;

        AuthV4MaintenanceActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The server's action number as a type; null for 0 or an unknown number. */
        public static AuthV4MaintenanceActionType findValue(int value) {
            for (AuthV4MaintenanceActionType type : values()) {
                // The value > 0 test means findValue(-1) returns null rather than UNDEFINED,
                // findValue(0) returns null, and findValue(3) returns DONE.
                if (type.value == value && type.value > 0) return type;
            }
            return null;
        }
    }

    /** One extra button of a maintenance notice. */
    public static class AuthV4MaintenanceExtraButton {
        private final AuthV4MaintenanceActionType action;
        private final String link;
        private final String button;

        /**
         * The url argument is stored as link. button is not normalized here, so getButton can
         * return null.
         */
        public AuthV4MaintenanceExtraButton(AuthV4MaintenanceActionType action, String url, String button) {
            this.action = action;
            this.link = url;
            this.button = button;
        }

        public AuthV4MaintenanceActionType getAction() {
            return action;
        }

        public String getLink() {
            return link;
        }

        public String getButton() {
            return button;
        }

        @Override
        public String toString() {
            return "AuthV4MaintenanceExtraButton{action=" + action + ", link='" + link + "', button='" + button + "'}";
        }
    }

    /** A maintenance (or blacklist) notice as the server sends it. */
    public static class AuthV4MaintenanceInfo {
        private final String title;
        private final String message;
        private final String button;
        private final AuthV4MaintenanceActionType action;
        private final String url;
        private final int remainingTime;
        private final String startDate;
        private final String endDate;
        private final String customerButton;
        private final String customerLink;
        private final ArrayList<AuthV4MaintenanceExtraButton> exButtons;

        public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action,
                                     String url, int remainingTime, String startDate, String endDate) {
            // The three public constructors all end in the private one and differ only in what
            // they leave out. This one passes a null exButtons list and empty customer fields.
            this(title, message, button, action, url, remainingTime, startDate, endDate, null, "", "");
        }

        public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action,
                                     String url, int remainingTime, String startDate, String endDate,
                                     ArrayList<AuthV4MaintenanceExtraButton> exButtons) {
            this(title, message, button, action, url, remainingTime, startDate, endDate, exButtons, "", "");
        }

        public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action,
                                     String url, int remainingTime, String startDate, String endDate,
                                     String customerButton, String customerLink) {
            // Here exButtons is null, and only the customer button and link come from the caller.
            this(title, message, button, action, url, remainingTime, startDate, endDate, null, customerButton, customerLink);
        }

        /**
         * This constructor is the single place where nulls are replaced, so any new field should
         * get its default here.
         */
        private AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action,
                                      String url, int remainingTime, String startDate, String endDate,
                                      ArrayList<AuthV4MaintenanceExtraButton> exButtons,
                                      String customerButton, String customerLink) {
            this.title = nonNull(title);
            this.message = nonNull(message);
            this.button = nonNull(button);
            // A missing action becomes DONE, so getAction never returns null.
            this.action = action == null ? AuthV4MaintenanceActionType.DONE : action;
            this.url = nonNull(url);
            // remainingTime is copied as given, with no check on its range.
            this.remainingTime = remainingTime;
            this.startDate = nonNull(startDate);
            this.endDate = nonNull(endDate);
            // exButtons is not normalized and stays null when the first or third constructor was
            // used, so check it before iterating.
            this.exButtons = exButtons;
            this.customerButton = nonNull(customerButton);
            this.customerLink = nonNull(customerLink);
        }

        private static String nonNull(String s) {
            return s == null ? "" : s;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getButton() {
            return button;
        }

        public AuthV4MaintenanceActionType getAction() {
            return action;
        }

        public String getUrl() {
            return url;
        }

        public int getRemainingTime() {
            return remainingTime;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getCustomerButton() {
            return customerButton;
        }

        public String getCustomerLink() {
            return customerLink;
        }

        public ArrayList<AuthV4MaintenanceExtraButton> getExButtons() {
            // Returns the stored list itself, or null when no extra buttons were given.
            return exButtons;
        }

        @Override
        public String toString() {
            return "AuthV4MaintenanceInfo{title='" + title + "', message='" + message + "', button='" + button
                    + "', action=" + action + ", url='" + url + "', remainingTime=" + remainingTime
                    + ", startDate='" + startDate + "', endDate='" + endDate + "', customerButton='" + customerButton
                    + "', customerLink='" + customerLink + "', exButtons=" + exButtons + "}";
        }
    }

    // endregion

    // region listeners

    public interface AuthV4SetupListener {
        /**
         * The callback carries the result together with the auto-sign-in flag, the device id and a
         * list of provider types.
         */
        void onAuthV4Setup(ResultAPI result, boolean isAutoSignIn, String did, ArrayList<ProviderType> providerTypeList);
    }

    public interface AuthV4SignInListener {
        void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo);
    }

    public interface AuthV4SignOutListener {
        void onAuthV4SignOut(ResultAPI result);
    }

    public interface AuthV4ConnectListener {
        /**
         * connect reports a PlayerInfo for the conflicting player alongside the result.
         */
        void onAuthV4Connect(ResultAPI result, PlayerInfo conflictPlayer);
    }

    public interface AuthV4DisconnectListener {
        void onAuthV4Disconnect(ResultAPI result);
    }

    public interface AuthV4ResolveConflictListener {
        void onAuthV4ResolveConflict(ResultAPI result);
    }

    public interface AuthV4GetProfileListener {
        void onAuthV4GetProfile(ResultAPI result, ArrayList<ProfileInfo> profileInfoList);
    }

    public interface AuthV4ShowProfileListener {
        void onAuthV4ShowProfile(ResultAPI result);
    }

    public interface AuthV4ShowCafeListener {
        void onAuthV4ShowCafe(ResultAPI result);
    }

    public interface AuthV4ShowInquiryListener {
        void onAuthV4ShowInquiry(ResultAPI result);
    }

    public interface AuthV4ShowChatbotInquiryListener {
        void onAuthV4ShowChatbotInquiry(ResultAPI result);
    }

    public interface AuthV4ShowTermsListener {
        void onAuthV4ShowTerms(ResultAPI result);
    }

    public interface AuthV4AdultConfirmListener {
        void onAuthV4AdultConfirm(ResultAPI result);
    }

    public interface AuthV4CheckProviderListener {
        void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo);
    }

    public interface AuthV4MaintenanceListener {
        void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4MaintenanceInfo> maintenanceInfo);
    }

    public interface AuthV4ProviderFriendsListener {
        void onGetProviderFriendsList(ResultAPI result, ProviderType providerType, HashMap<String, Long> providerUserIdList);
    }

    /** The helper flow's types; only its listener is used in the SDK. */
    public static final class Helper {
        /**
         * The private constructor means Helper exists only as a namespace for its nested listener.
         */
        private Helper() {
        }

        public interface AuthV4HelperListener {
            void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo);
        }
    }

    // endregion
}
