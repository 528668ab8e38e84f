/*
 * Runs the v1 initialize and sign-in flows as chains of network callbacks that end in
 * onInitializeFinish or onLoginFinish. Those two clear the in-progress flags and post the
 * listener's answer to the main looper through answer. In-memory flags gate the order of calls:
 * login and logout answer NEED_INITIALIZE until initialize has succeeded. A successful initialize
 * restores the stored account from the property file, and a successful login writes it there and
 * reports HiveLifecycle.onSignIn. Each screen (notice, login centre, terms) opens a HiveUiActivity
 * that finishes itself when its dialog closes.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.logincenter.LoginCenter
import org.json.JSONObject

/**
 * The older sign-in engine (v1) behind the Auth facade. An account is a login-centre "vid" of a
 * type (guest, or the member's account) with its session key, kept in the property file
 * (AuthKeys.GUEST_* / ACCOUNT_*). initialize = AuthVerifier (download or device check, sessions)
 * then the notice; login = guest login, or the login centre page for an account. v1 and v4 are
 * exclusive: AuthV4.setup refuses while this one is initialized.
 */
object AuthImpl {
    /**
     * Dialogs and every listener answer go through the main looper, so they run on the UI thread
     * whatever thread a network callback arrives on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var isInitialized = false
    /**
     * Stays set for the whole initialize chain, including while a notice is on screen. It is
     * cleared by onInitializeFinish or by a notice button that ends the game.
     */
    private var isInProgressInitialize = false
    /**
     * Cleared only in onLoginFinish, so every login branch must end there, or each later login
     * answers IN_PROGRESS.
     */
    private var isInProgressLogin = false
    private var showsNoticePopup = true

    /** The signed-in v1 account, null before a login. AuthV4Impl.getAccountV4 reads it. */
    var accountV1: Auth.Account? = null
        private set

    /** The signed-in account; an empty one (no vid) before a login. */
    val account: Auth.Account
        get() = accountV1 ?: Auth.Account().apply { vidType = "v1" }

    /** The guest uid/session of the social hub (set by social's guest login). */
    var peppermintCurrentUid: String? = null
    var peppermintCurrentSession: String? = null

    fun isInitialize(): Boolean = isInitialized

    /**
     * A missing or blank vid counts as signed out, the same test restoreAccount and the login
     * responses apply.
     */
    fun isLogin(): Boolean = !accountV1?.vid.isNullOrBlank()

    fun getLoginedVid(): String? = accountV1?.vid

    /** hive_config's notice flag: false skips the notice popup of initialize. */
    fun setShowsNoticePopup(isShow: Boolean) {
        showsNoticePopup = isShow
    }

    // region initialize

    fun initialize(listener: Auth.AuthInitializeListener?) {
        // A repeat call answers success at once and does not run the verifier or the notice again.
        if (isInitialized) {
            answer(listener) { it.onAuthInitialize(ResultAPI()) }
            return
        }
        // A second caller during initialize gets IN_PROGRESS, while the first caller still gets
        // the real result.
        if (isInProgressInitialize) {
            answer(listener) { it.onAuthInitialize(ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgress, "[initialize] in progress")) }
            return
        }
        isInProgressInitialize = true
        AuthVerifier.verifier {
            // A failed notice request, or a notice_show other than 1, just means no notice:
            // initialize still finishes with success.
            AuthNetwork.ActiveUser.getNotice().request { getNotice ->
                val notice = if (getNotice.response.isSuccess() && getNotice.response.notice_show == 1) toNotice(getNotice.response) else null
                mainHandler.post {
                    // With showsNoticePopup false, even a fetched notice is skipped and initialize
                    // succeeds directly.
                    if (notice != null && showsNoticePopup) showNotice(notice, listener) else onInitializeFinish(ResultAPI(), listener)
                }
            }
        }
    }

    /**
     * Button entries that are not JSON objects are skipped, and an empty button list becomes null.
     * An unknown notice_action falls back to DONE. The HTML message and the customer button and
     * link are left empty.
     */
    private fun toNotice(response: GetNotice.GetNoticeResponse): AuthMaintenanceInfoInternal {
        val buttons = ArrayList<Auth.AuthMaintenanceExtraButton>()
        response.button_list?.let { list ->
            for (i in 0 until list.length()) {
                val b = list.optJSONObject(i) ?: continue
                buttons.add(Auth.AuthMaintenanceExtraButton(Auth.AuthMaintenanceActionType.findValue(b.optInt("action")), b.optString("url"), b.optString("button")))
            }
        }
        return AuthMaintenanceInfoInternal(
            response.notice_title, response.notice_message, "", response.notice_button,
            Auth.AuthMaintenanceActionType.findValue(response.notice_action) ?: Auth.AuthMaintenanceActionType.DONE,
            response.notice_url, response.remaining_time, "", "", buttons.ifEmpty { null }
        )
    }

    /** Shows the notice; a button that ends the game fails initialize with that action. */
    private fun showNotice(notice: AuthMaintenanceInfoInternal, listener: Auth.AuthInitializeListener?) {
        // The dialog lives in a fresh UI activity over the most recent game activity, and both
        // dismiss paths finish that activity before answering.
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            var dialog: MaintenanceDialog? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // A plain dismiss counts as a successful initialize, while a dismiss through a
                // button action fails it with an exit code.
                dialog = MaintenanceDialog(activity, notice, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        activity.finish()
                        onInitializeFinish(ResultAPI(), listener)
                    }

                    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                        activity.finish()
                        // Actions outside these three, DONE included, map to the default exit
                        // code.
                        val code = when (buttonAction) {
                            Auth.AuthMaintenanceActionType.OPEN_URL -> Code.AuthV4MaintenanceActionOpenURL_DoExit
                            Auth.AuthMaintenanceActionType.EXIT -> Code.AuthV4MaintenanceActionExit_DoExit
                            Auth.AuthMaintenanceActionType.TIMEOVER -> Code.AuthV4MaintenanceTimeover_DoExit
                            else -> Code.AuthV4MaintenanceActionDefault_DoExit
                        }
                        // This path bypasses onInitializeFinish, so it clears the flag itself.
                        // isInitialized stays false, so the next initialize runs the whole chain
                        // again.
                        isInProgressInitialize = false
                        answer(listener) { it.onAuthInitialize(ResultAPI(code, "[initialize] notice: $buttonAction")) }
                    }
                })
                dialog?.show()
            }
        })
    }

    private fun onInitializeFinish(result: ResultAPI, listener: Auth.AuthInitializeListener?) {
        isInProgressInitialize = false
        // isInitialized and the account restore are done before the answer is posted, so the
        // listener already sees the SDK as initialized.
        if (result.isSuccess) {
            isInitialized = true
            HiveLifecycle.onInitializeFinished(ConfigurationImpl.getProvidersFromHiveConfig())
            restoreAccount()
        }
        answer(listener) { it.onAuthInitialize(result) }
    }

    /** The account of the last login on this device, if its session is kept. */
    private fun restoreAccount() {
        // The member account wins over the guest one, and a blank value counts as missing. With
        // neither stored, accountV1 stays null.
        val vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID).takeUnless { it.isNullOrBlank() }
            ?: Property.INSTANCE.getValue(AuthKeys.GUEST_VID).takeUnless { it.isNullOrBlank() } ?: return
        // Picks the key set that matches the vid's origin. For example, with ACCOUNT_VID "" and
        // GUEST_VID "g1", vid is "g1", isAccount is false, and the guest type and session are
        // read.
        val isAccount = vid == Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        accountV1 = Auth.Account().apply {
            this.vid = vid
            vidType = Property.INSTANCE.getValue(if (isAccount) AuthKeys.ACCOUNT_VID_TYPE else AuthKeys.GUEST_VID_TYPE)
            accessToken = Property.INSTANCE.getValue(if (isAccount) AuthKeys.ACCOUNT_SESSION_KEY else AuthKeys.GUEST_SESSION_KEY)
            did = Property.INSTANCE.getValue(AuthKeys.DID)
        }
    }

    // endregion

    // region login / logout

    fun login(loginType: Auth.LoginType, listener: Auth.AuthLoginListener?) {
        // Every login type needs a successful initialize first, because initialize is where the
        // stored account is restored.
        if (!isInitialized) {
            answer(listener) { it.onAuthLogin(ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[login] Need Auth initialize first."), loginType, null) }
            return
        }
        if (isInProgressLogin) {
            answer(listener) { it.onAuthLogin(ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgress, "[login] in progress"), loginType, null) }
            return
        }
        // Set before branching, so an AUTO login that finishes at once still goes through
        // onLoginFinish to clear it.
        isInProgressLogin = true
        when (loginType) {
            // AUTO keeps the stored account (guest or member); without one it is a guest login.
            Auth.LoginType.AUTO -> if (isLogin()) onLoginFinish(ResultAPI(), loginType, accountV1, listener) else guestLogin(loginType, listener)
            Auth.LoginType.GUEST -> guestLogin(loginType, listener)
            // Both types open the login-centre page, and the user's pick on that page decides the
            // account.
            Auth.LoginType.ACCOUNT, Auth.LoginType.SELECT -> loginCenter(loginType, listener)
        }
    }

    private fun guestLogin(loginType: Auth.LoginType, listener: Auth.AuthLoginListener?) {
        // Success needs both a successful response and a non-blank vid. Anything else is
        // RESPONSE_FAIL with the server's error text and a null account.
        AuthNetwork.LoginCenter.guestLogin().request { guestLogin ->
            val response = guestLogin.response
            if (response.isSuccess() && response.vid.isNotBlank()) {
                saveAccount(response, isGuest = true)
                onLoginFinish(ResultAPI(), loginType, accountV1, listener)
            } else {
                onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthServerResponseNotSuccessful, response.error), loginType, null, listener)
            }
        }
    }

    /** The login centre page lets the user pick (or make) the account; its vid is then signed in. */
    private fun loginCenter(loginType: Auth.LoginType, listener: Auth.AuthLoginListener?) {
        AuthNetwork.LoginCenter.preLogin().request { preLogin ->
            val response = preLogin.response
            if (!response.isSuccess()) {
                // A failed pre-login is reported as NETWORK, and no page is opened.
                onLoginFinish(ResultAPI(ResultAPI.NETWORK, Code.AuthServerResponseNotSuccessful, response.error), loginType, null, listener)
                return@request
            }
            // A blank URL from the server falls back to the membership login page.
            val url = response.url.ifBlank { UrlManager.Membership.login }
            // The page is loaded with a JSON post body carrying the app id and the stored device
            // id.
            val post = JSONObject().put("appid", ConfigurationImpl.appId).put("did", Property.INSTANCE.getValue(AuthKeys.DID)).toString()
            mainHandler.post {
                HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        LoginCenterSelectDialog(activity, url, post, object : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
                            override fun onWebViewFinish(select: String?) {
                                activity.finish()
                                // A null or blank selection means the page closed without a pick,
                                // which is reported as CANCELED.
                                if (select.isNullOrBlank()) {
                                    onLoginFinish(ResultAPI(ResultAPI.CANCELED, Code.AuthUserCanceled, "[login] login center closed"), loginType, null, listener)
                                } else {
                                    // The request sends the picked vid (with a stored session); a
                                    // failed login puts back the account stored before the pick.
                                    val stored = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
                                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, select)
                                    accountLogin(loginType, listener, stored)
                                }
                            }
                        }).show()
                    }
                })
            }
        }
    }

    private fun accountLogin(loginType: Auth.LoginType, listener: Auth.AuthLoginListener?, storedVid: String?) {
        AuthNetwork.LoginCenter.login().request { login ->
            val response = login.response
            // The response is only trusted when it also carries a non-blank vid, the same rule the
            // guest login uses.
            if (response.isSuccess() && response.vid.isNotBlank()) {
                saveAccount(response, isGuest = false)
                onLoginFinish(ResultAPI(), loginType, accountV1, listener)
            } else {
                // Restores the vid stored before the pick, so a failed login leaves the earlier
                // member account in the property file.
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, storedVid)
                onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthServerResponseNotSuccessful, response.error), loginType, null, listener)
            }
        }
    }

    /**
     * Writes vid, type and session under either the guest keys or the member keys, so a guest
     * login never overwrites the member account and the member account never overwrites the guest.
     */
    private fun saveAccount(response: LoginCenter.LoginCenterAccountResponse, isGuest: Boolean) {
        Property.INSTANCE.setValue(if (isGuest) AuthKeys.GUEST_VID else AuthKeys.ACCOUNT_VID, response.vid)
        Property.INSTANCE.setValue(if (isGuest) AuthKeys.GUEST_VID_TYPE else AuthKeys.ACCOUNT_VID_TYPE, response.vidType)
        Property.INSTANCE.setValue(if (isGuest) AuthKeys.GUEST_SESSION_KEY else AuthKeys.ACCOUNT_SESSION_KEY, response.sessionKey)
        // Flushes the file before accountV1 changes, so a stored account exists for restoreAccount
        // once the new account is visible in memory.
        Property.INSTANCE.writeProperties()
        accountV1 = Auth.Account().apply {
            vid = response.vid
            vidType = response.vidType
            accessToken = response.sessionKey
            // A blank uid becomes null rather than an empty string.
            uid = response.uid.ifBlank { null }
            did = Property.INSTANCE.getValue(AuthKeys.DID)
        }
    }

    private fun onLoginFinish(result: ResultAPI, loginType: Auth.LoginType, account: Auth.Account?, listener: Auth.AuthLoginListener?) {
        // Cleared before the answer is posted, so the listener may start another login right away.
        isInProgressLogin = false
        // HiveLifecycle hears of a sign-in only when the result is a success and comes with an
        // account.
        if (result.isSuccess && account != null) HiveLifecycle.onSignIn(account)
        answer(listener) { it.onAuthLogin(result, loginType, account) }
    }

    fun logout(listener: Auth.AuthLogoutListener?) {
        if (!isInitialized) {
            answer(listener) { it.onAuthLogout(ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[logout] Need Auth initialize first.")) }
            return
        }
        AuthNetwork.LoginCenter.logout().request { logout ->
            // The local session ends whatever the server answers: the game asked to leave.
            LoggerImpl.d(Auth.TAG, "[logout] ${logout.response}")
            // Only the member keys are cleared; the guest vid and session stay. So after a
            // re-initialize, restoreAccount brings back the guest account.
            for (key in listOf(AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_VID_TYPE, AuthKeys.ACCOUNT_SESSION_KEY)) {
                Property.INSTANCE.setValue(key, "")
            }
            Property.INSTANCE.writeProperties()
            // From here the account getter returns the empty v1 account again, and isLogin is
            // false.
            accountV1 = null
            HiveLifecycle.onSignOut()
            answer(listener) { it.onAuthLogout(ResultAPI()) }
        }
    }

    // endregion

    // region dialogs

    /** The review page of the terms (activeuser get-agreement's review_url). */
    fun showTerms(listener: Auth.AuthShowTermsListener?) {
        // The listener hears success whenever the terms dialog closes; it is given no other
        // result.
        AuthNetwork.ActiveUser.getAgreement().request { getAgreement ->
            val url = getAgreement.response.agreement_review_url
            mainHandler.post {
                HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        TermsDialog(activity).apply {
                            setUrl(url)
                            setOnDismissListener {
                                activity.finish()
                                answer(listener) { it.onAuthShowTerms(ResultAPI()) }
                            }
                        }.show()
                    }
                })
            }
        }
    }

    fun showAdultConfirm(listener: Auth.AuthAdultConfirmListener?) {
        // The dialog answers the listener itself; this method only moves the call to the main
        // thread.
        mainHandler.post { AdultConfirmDialog(HiveActivity.recentActivity, listener).show() }
    }

    /**
     * The permission screen of setup, asked by the game (engine bridge); [isStorage] adds the
     * storage permission. The listener hears 0 once the screen is done.
     */
    fun requestHivePermission(isStorage: Boolean, listener: CheckPermission.RequestHivePermissionListener?) {
        // The storage permission is only added when asked for. A false value does not remove an
        // earlier request for it.
        if (isStorage) CheckPermission.setEnableRequestStoragePermission()
        CheckPermission.setListener(object : CheckPermission.OnAuthCheckPermissionListener {
            override fun onAuthCheckPermissionListener() {
                // The listener is given 0 in every case; no per-permission outcome is passed on.
                listener?.onCompleteCheckPermission(0)
            }
        })
        CheckPermission.requestPermission(HiveActivity.recentActivity)
    }

    // endregion

    // region lifecycle

    fun onStart(activity: Activity) {
        // The verifier's start and stop hooks only run after initialize has succeeded.
        if (isInitialized) AuthVerifier.onActivityStarted()
    }

    fun onStop(activity: Activity) {
        if (isInitialized) AuthVerifier.onActivityStoped()
    }

    /** The permission screen is an Activity of its own (UserAgreeDialog), so nothing waits here. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(Auth.TAG, "[onActivityResult] $requestCode $resultCode")
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LoggerImpl.d(Auth.TAG, "[onRequestPermissionsResult] $requestCode")
    }

    /** Forgets the state in memory (the game ends or resets); the stored account stays. */
    fun memoryReset() {
        // The property file is left as it is, so the next initialize restores the same account.
        isInitialized = false
        isInProgressInitialize = false
        isInProgressLogin = false
        accountV1 = null
    }

    // endregion

    private fun <L> answer(listener: L?, call: (L) -> Unit) {
        // A null listener gets nothing. Otherwise the answer is always posted to the main looper,
        // even for immediate results such as the already-initialized case.
        if (listener == null) return
        mainHandler.post { call(listener) }
    }

    /** A notice (v1) with the fields only the SDK uses; same shape as AuthV4Impl's. */
    class AuthMaintenanceInfoInternal(
        title: String, message: String,
        var htmlMessage: String,
        button: String, action: Auth.AuthMaintenanceActionType?, url: String?, remainingTime: Int,
        customerButton: String, customerLink: String,
        exButtons: List<Auth.AuthMaintenanceExtraButton>?
    ) : Auth.AuthMaintenanceInfo(title, message, button, action, url, remainingTime, customerButton, customerLink, exButtons) {

        /**
         * Starts as DEFAULT; nothing in this object sets it to another value.
         */
        var dialogType: AuthMaintenanceDialogType = AuthMaintenanceDialogType.DEFAULT

        enum class AuthMaintenanceDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1)
        }
    }
}
