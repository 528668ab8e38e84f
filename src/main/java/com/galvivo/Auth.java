package com.galvivo;

import com.galvivo.auth.AuthImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.util.List;

/**
 * The older sign-in facade (v1). Every call is one thin step into {@link AuthImpl}. New games use
 * {@link AuthV4}; the two are exclusive (AuthV4.setup refuses while this one is initialized).
 *
 * Written in Java so that Kotlin and Java callers can read the account and notice types both as
 * properties and through getters.
 */
public final class Auth {
    public static final String TAG = "Auth";

    private Auth() {
    }

    // region jobs

    public static void initialize(AuthInitializeListener listener) {
        AuthImpl.INSTANCE.initialize(listener);
    }

    public static boolean isInitialize() {
        return AuthImpl.INSTANCE.isInitialize();
    }

    public static void login(LoginType loginType, AuthLoginListener listener) {
        AuthImpl.INSTANCE.login(loginType, listener);
    }

    public static void logout(AuthLogoutListener listener) {
        AuthImpl.INSTANCE.logout(listener);
    }

    public static Account getAccount() {
        return AuthImpl.INSTANCE.getAccount();
    }

    public static boolean isLogin() {
        return AuthImpl.INSTANCE.isLogin();
    }

    public static void showTerms(AuthShowTermsListener listener) {
        AuthImpl.INSTANCE.showTerms(listener);
    }

    public static void showAdultConfirm(AuthAdultConfirmListener listener) {
        AuthImpl.INSTANCE.showAdultConfirm(listener);
    }

    // endregion

    // region types

    /** How login picks the account: the stored one, a guest, or one picked in the login centre. */
    public enum LoginType {
        AUTO,
        SELECT,
        GUEST,
        ACCOUNT
    }

    /** The signed-in v1 account; AuthV4Impl.AccountV4 extends it for v4. */
    public static class Account extends HiveLifecycle.HiveAccount {
        private static final long serialVersionUID = 1L;

        public Account() {
        }

        @Override
        public String toString() {
            return "Account{vid='" + getVid() + "', uid='" + getUid() + "', did='" + getDid()
                    + "', vidType='" + getVidType() + "'}";
        }
    }

    /**
     * What a notice/maintenance button does. Same order as AuthV4.AuthV4MaintenanceActionType:
     * a dialog closed without a button takes the highest of EXIT and its extra buttons' actions.
     */
    public enum AuthMaintenanceActionType {
        OPEN_URL(1),
        EXIT(2),
        DONE(3),
        TIMEOVER(4),
        UNDEFINED(-1);

        private final int value;

        AuthMaintenanceActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The server's action number as a type; null for 0 or an unknown number. */
        public static AuthMaintenanceActionType findValue(int value) {
            for (AuthMaintenanceActionType type : values()) {
                if (type.value == value && type.value > 0) return type;
            }
            return null;
        }
    }

    /** One extra button of a notice. */
    public static class AuthMaintenanceExtraButton {
        private final AuthMaintenanceActionType action;
        private final String button;
        private final String link;

        public AuthMaintenanceExtraButton(AuthMaintenanceActionType action, String link, String button) {
            this.action = action;
            this.link = link;
            this.button = button == null ? "" : button;
        }

        public AuthMaintenanceActionType getAction() {
            return action;
        }

        public String getButton() {
            return button;
        }

        public String getLink() {
            return link;
        }
    }

    /** A notice or maintenance message as the server sends it. */
    public static class AuthMaintenanceInfo {
        private final String title;
        private final String message;
        private final String button;
        private final AuthMaintenanceActionType action;
        private final String url;
        private final int remainingTime;
        private final String customerButton;
        private final String customerLink;
        private final List<AuthMaintenanceExtraButton> exButtons;

        public AuthMaintenanceInfo(String title, String message, String button, AuthMaintenanceActionType action,
                                   String url, int remainingTime, String customerButton, String customerLink,
                                   List<AuthMaintenanceExtraButton> exButtons) {
            this.title = title == null ? "" : title;
            this.message = message == null ? "" : message;
            this.button = button == null ? "" : button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.customerButton = customerButton == null ? "" : customerButton;
            this.customerLink = customerLink == null ? "" : customerLink;
            this.exButtons = exButtons;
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

        public AuthMaintenanceActionType getAction() {
            return action;
        }

        public String getUrl() {
            return url;
        }

        public int getRemainingTime() {
            return remainingTime;
        }

        public String getCustomerButton() {
            return customerButton;
        }

        public String getCustomerLink() {
            return customerLink;
        }

        public List<AuthMaintenanceExtraButton> getExButtons() {
            return exButtons;
        }

        @Override
        public String toString() {
            return "AuthMaintenanceInfo{title='" + title + "', message='" + message + "', button='" + button
                    + "', action=" + action + ", url='" + url + "', remainingTime=" + remainingTime + "}";
        }
    }

    // endregion

    // region listeners

    public interface AuthInitializeListener {
        void onAuthInitialize(ResultAPI result);
    }

    public interface AuthLoginListener {
        void onAuthLogin(ResultAPI result, LoginType loginType, Account account);
    }

    public interface AuthLogoutListener {
        void onAuthLogout(ResultAPI result);
    }

    public interface AuthShowTermsListener {
        void onAuthShowTerms(ResultAPI result);
    }

    public interface AuthAdultConfirmListener {
        void onAuthAdultConfirm(ResultAPI result);
    }

    // endregion
}
