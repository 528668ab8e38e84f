/*
 * Each function or class here yields a Runnable, lambda or listener that does nothing until the
 * caller posts, registers or calls it. Early answers share one shape through answer, which logs
 * the result under the API name and then calls the listener; a null listener skips only the call.
 * Many helpers reuse a sibling's body with the caller's result unchanged and differ only in name.
 * Setup links call AuthV4Impl's next step, and some provider listeners clear
 * AuthV4Impl.isInProgressSign before finishing.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import android.view.View
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.permission.CheckPermission
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.GetAgreement

/*
 * The small callbacks AuthV4Impl hands out and that stand nowhere else: early answers posted to
 * the main looper (each logs the answer as the API's callback, then calls the listener), setup's
 * step-to-step links, and the provider listeners of sign-out, connect and checkProvider.
 */

// region early answers

private fun answer(fApiName: String, result: ResultAPI, call: () -> Unit): Runnable = Runnable {
    // The callback log is written before the listener runs, so it stands even if the listener
    // throws.
    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
    call()
}

/**
 * Like the other two setup failures, the listener hears isAutoSignIn false with no did and no
 * provider list; none of the three touches AuthV4Impl state.
 */
internal fun setupAlreadyInitialized(listener: AuthV4.AuthV4SetupListener?): Runnable {
    // v1 and v4 sign-in are exclusive: a game that initialized Auth can't set up AuthV4.
    val result = ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[setup] Auth (v1) is already initialized.")
    return answer("setup", result) { listener?.onAuthV4Setup(result, false, null, null) }
}

internal fun setupInProgress(listener: AuthV4.AuthV4SetupListener?): Runnable {
    // IN_PROGRESS answers a second setup call made while one is running; this runnable only calls
    // the listener, so the running setup is left alone.
    val result = ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgress, "[setup] Setup is already in progress.")
    return answer("setup", result) { listener?.onAuthV4Setup(result, false, null, null) }
}

internal fun setupParseFailed(listener: AuthV4.AuthV4SetupListener?): Runnable {
    // Answers with INVALID_PARAM and AuthV4JsonException, the code the caller sees for a config
    // that would not parse.
    val result = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4JsonException, "[setup] hive_config.xml could not be parsed.")
    return answer("setup", result) { listener?.onAuthV4Setup(result, false, null, null) }
}

/**
 * Unlike the answer-based helpers, this writes no callback log and reads
 * AuthV4Impl.internalAuthV4SetupListener when it runs, not when it is built, so it reaches
 * whichever listener is set at that moment and does nothing if none is.
 */
internal fun onSetupFinishRunnable(
    result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?
): Runnable = Runnable {
    AuthV4Impl.internalAuthV4SetupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
}

/**
 * The failing twin of onSetupFinishRunnable: it uses the same late lookup, with isAutoSignIn false
 * and no did or provider list.
 */
internal fun onSetupFailRunnable(result: ResultAPI): Runnable = Runnable {
    AuthV4Impl.internalAuthV4SetupListener?.onAuthV4Setup(result, false, null, null)
}

/**
 * The six resolveConflict helpers all pass the caller's result through unchanged, so the code and
 * message come from the call site; the names only mark which check failed.
 */
internal fun resolveConflictNotSetup(listener: AuthV4.AuthV4ResolveConflictListener?, result: ResultAPI) =
    answer("resolveConflict", result) { listener?.onAuthV4ResolveConflict(result) }

internal fun resolveConflictInProgress(listener: AuthV4.AuthV4ResolveConflictListener?, result: ResultAPI) =
    resolveConflictNotSetup(listener, result)

internal fun resolveConflictNeedSignIn(listener: AuthV4.AuthV4ResolveConflictListener?, result: ResultAPI) =
    resolveConflictNotSetup(listener, result)

internal fun resolveConflictNoConflict(listener: AuthV4.AuthV4ResolveConflictListener?, result: ResultAPI) =
    resolveConflictNotSetup(listener, result)

internal fun resolveConflictNullInfo(listener: AuthV4.AuthV4ResolveConflictListener?, result: ResultAPI) =
    resolveConflictNotSetup(listener, result)

internal fun resolveConflictInvalidProvider(listener: AuthV4.AuthV4ResolveConflictListener?, result: ResultAPI) =
    resolveConflictNotSetup(listener, result)

/**
 * getProfileNoIdList shares this body; the listener gets the result with a null profile list.
 */
internal fun getProfileNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4GetProfileListener?) =
    answer(fApiName, result) { listener?.onAuthV4GetProfile(result, null) }

internal fun getProfileNoIdList(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4GetProfileListener?) =
    getProfileNotSetup(fApiName, result, listener)

/**
 * The four show-profile helpers end here; only showProfileNoPlayer makes its own result, through
 * needSignIn.
 */
internal fun showProfileNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener?) =
    answer(fApiName, result) { listener?.onAuthV4ShowProfile(result) }

internal fun showProfileInvalidId(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener?) =
    showProfileNotSetup(fApiName, result, listener)

internal fun internalShowProfileError(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener?) =
    showProfileNotSetup(fApiName, result, listener)

internal fun showProfileNoPlayer(fApiName: String, listener: AuthV4.AuthV4ShowProfileListener?) =
    showProfileNotSetup(fApiName, needSignIn("[showProfile] Need sign in first."), listener)

/**
 * Cafe, inquiry, chatbot inquiry and terms each have one helper that passes the caller's result to
 * the listener's single-result callback.
 */
internal fun showCafeNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowCafeListener?) =
    answer(fApiName, result) { listener?.onAuthV4ShowCafe(result) }

internal fun showInquiryNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowInquiryListener?) =
    answer(fApiName, result) { listener?.onAuthV4ShowInquiry(result) }

internal fun showChatbotInquiryNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) =
    answer(fApiName, result) { listener?.onAuthV4ShowChatbotInquiry(result) }

internal fun showTermsNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowTermsListener?) =
    answer(fApiName, result) { listener?.onAuthV4ShowTerms(result) }

/**
 * showAdultConfirmInProgress and showAdultConfirmNoSignIn reuse this body with the caller's
 * result.
 */
internal fun showAdultConfirmNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener?) =
    answer(fApiName, result) { listener?.onAuthV4AdultConfirm(result) }

internal fun showAdultConfirmInProgress(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener?) =
    showAdultConfirmNotSetup(fApiName, result, listener)

internal fun showAdultConfirmNoSignIn(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener?) =
    showAdultConfirmNotSetup(fApiName, result, listener)

/**
 * Maintenance and blacklist checks answer the same listener type, so all three helpers here give a
 * null maintenance info.
 */
internal fun checkMaintenanceNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4MaintenanceListener?) =
    answer(fApiName, result) { listener?.onAuthV4Maintenance(result, null) }

internal fun checkBlacklistNotSetup(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4MaintenanceListener?) =
    checkMaintenanceNotSetup(fApiName, result, listener)

/**
 * Takes the message first and builds an INVALID_SESSION result from it, instead of taking a
 * result.
 */
internal fun checkBlacklistNoSignIn(message: String, fApiName: String, listener: AuthV4.AuthV4MaintenanceListener?) =
    checkMaintenanceNotSetup(fApiName, needSignIn(message), listener)

/**
 * The providerType asked for is echoed back with a null friends list, by each of the three
 * helpers.
 */
internal fun getProviderFriendsListNotSetup(
    fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ProviderFriendsListener?, providerType: AuthV4.ProviderType
) = answer(fApiName, result) { listener?.onGetProviderFriendsList(result, providerType, null) }

internal fun getProviderFriendsListInvalid(
    fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ProviderFriendsListener?, providerType: AuthV4.ProviderType
) = getProviderFriendsListNotSetup(fApiName, result, listener, providerType)

internal fun getProviderFriendsListNoSignIn(
    fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ProviderFriendsListener?, providerType: AuthV4.ProviderType
) = getProviderFriendsListNotSetup(fApiName, result, listener, providerType)

/**
 * The sign-in, sign-out, connect, disconnect and check-provider answers below also go through
 * answer, so each is logged under fApiName before its listener runs.
 */
internal fun onSignInFinishRunnable(
    fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4SignInListener?, playerInfo: AuthV4.PlayerInfo?
) = answer(fApiName, result) { listener?.onAuthV4SignIn(result, playerInfo) }

internal fun onSignOutFinishRunnable(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4SignOutListener?) =
    answer(fApiName, result) { listener?.onAuthV4SignOut(result) }

internal fun onConnectFinishRunnable(
    fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ConnectListener?, conflictPlayer: AuthV4.PlayerInfo?
) = answer(fApiName, result) { listener?.onAuthV4Connect(result, conflictPlayer) }

internal fun onDisconnectFinishRunnable(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4DisconnectListener?) =
    answer(fApiName, result) { listener?.onAuthV4Disconnect(result) }

internal fun onCheckProviderFinishRunnable(
    fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4CheckProviderListener?, providerInfo: AuthV4.ProviderInfo?
) = answer(fApiName, result) { listener?.onDeviceProviderInfo(result, providerInfo) }

/**
 * Gives INVALID_SESSION with AuthV4NeedSignIn, shared by showProfileNoPlayer and
 * checkBlacklistNoSignIn.
 */
private fun needSignIn(message: String) = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4NeedSignIn, message)

// endregion

// region setup steps

/** Setup 1's answer: nothing in it is used later, so it is only logged. */
internal fun requestProvisionDownloadCallback(): (AddDownload) -> Unit = { addDownload ->
    LoggerImpl.i(AuthV4.TAG, "[Setup 1. provision/add-download] ${addDownload.response}")
}

/** Setup 2 ends here once the permission screen (or its skip) is done: on to step 3. */
internal fun checkPermissionListener(): CheckPermission.OnAuthCheckPermissionListener =
    object : CheckPermission.OnAuthCheckPermissionListener {
        override fun onAuthCheckPermissionListener() {
            // When UserAgreeDialog ends the check, CheckPermission.checked() runs before this
            // listener, so step 3 starts with the check already recorded.
            AuthV4Impl.requestProvisionBlockedCountry()
        }
    }

/**
 * A setup maintenance notice: closing it goes on to the next step, a button that ends the game
 * fails setup with that button's action.
 */
internal open class MaintenanceNextStepListener(private val next: () -> Unit) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Any plain dismissal, whatever closed the notice, runs the next step.
        next()
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        // A button that ends the game skips next entirely; AuthV4Impl.onMaintenanceFail gets the
        // button's action instead.
        AuthV4Impl.onMaintenanceFail(buttonAction)
    }
}

/** After the blocked-country notice: setup step 4 (get-agreement). */
internal class BlockedCountryMaintenanceCallback : MaintenanceNextStepListener({ AuthV4Impl.requestProvisionGetAgreement() })

/**
 * The get-agreement response is captured now, so processAgreement gets that same response once the
 * notice closes.
 */
internal fun processAgreementMaintenanceDialog(response: GetAgreement.GetAgreementResponse): MaintenanceDialog.OnDismissListener =
    MaintenanceNextStepListener { AuthV4Impl.processAgreement(response) }

/**
 * After the integration notice, setup goes on to the IdP list request, whose answer
 * requestGetIDPListCallback handles.
 */
internal fun processProvisionIntegrationMaintenanceDialog(): MaintenanceDialog.OnDismissListener =
    MaintenanceNextStepListener { AuthV4Impl.requestGetIDPList() }

internal fun onAgreementFinishDecorRunnable(rootView: View): Runnable = Runnable {
    // Because this is a Runnable, rootView is handed to Android.setSystemUiVisibility only when
    // the poster's looper runs it.
    Android.setSystemUiVisibility(rootView)
}

/** Setup 11's answer: keeps the IdP list and joins the agreement step in processSignInType. */
internal fun requestGetIDPListCallback(): (ResultAPI, Idp, ArrayList<AuthV4.ProviderType>) -> Unit = { result, _, list ->
    LoggerImpl.i(AuthV4.TAG, "[Setup 11. IDP list] $result $list")
    AuthV4Impl.idpList = list
    AuthV4Impl.isExecutedGetIDPList = true
    AuthV4Impl.processSignInType()
}

@Suppress("DEPRECATION")
internal fun requestPermissionViewDataCallback(
    fApiName: String, listener: Permission.PermissionViewDataListener
): Permission.PermissionViewDataListener = object : Permission.PermissionViewDataListener {
    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
        // Logs, then forwards the same result and data; the wrapped listener is non-null, so it is
        // always called.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onPermissionViewData(result, data)
    }
}

// endregion

// region provider listeners

/** Every provider is logged out: the sign-out ends, whatever the result. */
internal fun signOutCallback(fApiName: String, listener: AuthV4.AuthV4SignOutListener?) =
    object : AuthV4ProviderAdapter.ProviderLogoutListener {
        override fun onProviderLogoutListener(result: ResultAPI) {
            // The flag is cleared before onSignOutFinish, so it is already down when the sign-out
            // is answered, success or not.
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onSignOutFinish(result, fApiName, listener)
        }
    }

/** The provider signed in for connect: link its account to the player, else end the connect. */
internal fun connectCallback(
    playerInfo: AuthV4.PlayerInfo, provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4ConnectListener
) = object : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        // Going on needs both a success and a non-blank providerUserId; otherwise the provider's
        // own result ends the connect with no conflict player.
        if (result.isSuccess && !provider.myProviderInfo.providerUserId.isNullOrBlank()) {
            // isInProgressSign stays set here because internalConnect carries the connect on.
            AuthV4Impl.internalConnect(playerInfo, provider, fApiName, listener)
        } else {
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onConnectFinish(result, null, fApiName, listener)
        }
    }
}

internal fun checkProviderCallback(
    provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4CheckProviderListener?
) = object : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        // Provider info is passed only on success; this listener leaves isInProgressSign as it is.
        AuthV4Impl.onCheckProviderFinish(result, if (result.isSuccess) provider.myProviderInfo else null, fApiName, listener)
    }
}

/** A provider logout whose answer nobody waits for. */
internal class ResetLogoutListener : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        // The result is only logged and never acted on.
        LoggerImpl.d(AuthV4.TAG, "[reset] provider logout: $result")
    }
}

/**
 * Returns a new ResetLogoutListener on each call, so the provider logout done for a conflict
 * switch is only logged.
 */
internal fun internalSelectConflictSwitchCallback(): AuthV4ProviderAdapter.ProviderLogoutListener = ResetLogoutListener()

/** onSignInFinish signed out a player whose session the server refused: answer the sign-in. */
internal fun onSignInFinishSignOutCallback(
    fApiName: String, listener: AuthV4.AuthV4SignInListener?, playerInfo: AuthV4.PlayerInfo?, result: ResultAPI
) = object : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(signOutResult: ResultAPI) {
        LoggerImpl.d(AuthV4.TAG, "[signIn] signed out ${playerInfo?.playerId}: $signOutResult")
        // The sign-in is answered with its original result, not signOutResult, and with a null
        // player. The answer is posted to the main looper, so it runs there rather than inside
        // this sign-out callback.
        AuthV4Impl.mainLooperHandler.post(onSignInFinishRunnable(fApiName, result, listener, null))
    }
}

// endregion
