/*
 * Runs a web view dialog for choosing between conflicting accounts, creating it when the hosting
 * activity starts and removing it when the activity is destroyed. The dialog posts postData to the
 * select page and hands back a scheme string. onWebViewFinish sorts that string into one of three
 * outcomes: a chosen player id passed to AuthV4Impl.selectConflict, a cancel that logs out of the
 * provider named by conflictProviderType, or a failure reported through AuthV4Impl.onSignInFinish
 * with fApiName and listener. Load errors are reported as a network failure. Each callback ends by
 * finishing the activity, except where the provider lookup fails.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle

import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.ui.OnActivityLifecycle

class ConflictSelectionLifecycle(
    private val postData: String,
    internal val conflictProviderType: AuthV4.ProviderType,
    internal val fApiName: String,
    internal val listener: AuthV4.AuthV4SignInListener) : OnActivityLifecycle()
{
    /**
     * Declared lateinit, so reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException; onDestroy depends on onCreate having run first.
     */
    lateinit var dialog: AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = AuthV4WebViewDialog(activity, UrlManager.AuthV4.viewSelectIdp, postData, "hive", "selectidp", AuthV4WebViewDialog.CloseButtonType.TYPE_X,
            object : ConflictSelectionWebViewCallback(this) {
                override fun onWebViewFinish(select: String?) {
                    LoggerImpl.d(AuthV4.TAG, "selectLogin scheme: $select")
                    // A null, empty or whitespace-only scheme counts as the user closing the
                    // dialog, not as a parse error.
                    if (select.isNullOrBlank()) {
                        // 회원선택 취소 -> 기존 provider로 로그아웃
                        val provider = AuthV4ProviderAdapter.getInstance(conflictProviderType)
                        if (provider == null) {
                            val message = "[selectLogin] this provider type is invalid. : $conflictProviderType"
                            LoggerImpl.w(AuthV4.TAG, message)
                            val resultApi = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, message)
                            AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
                            // Returning here skips the activity.finish() at the end of this
                            // method.
                            return
                        }

                        // The logout result goes to WebViewSchemeCanceledLogoutListener, which receives this
                        // listener object. onSignInFinish is not called on this path.
                        provider.logout(WebViewSchemeCanceledLogoutListener(this))
                    } else {
                        try {
                            // Any exception in this block, such as a missing playerid or a value
                            // like "12a" that toLong rejects, falls to the catch below and is
                            // reported as AuthV4InvalidSigninSelection.
                            val uri = Uri.parse(select)
                            val action = uri.getQueryParameter("action")
                            // A scheme without an action parameter gives null here and ends in the
                            // final else branch, whose message then reads "null".
                            if (action == "success") {
                                // 회원 선택 성공
                                val playerId =
                                    uri.getQueryParameter("playerid") ?: throw Exception("select player id is empty.")
                                // The in-progress flag is cleared before the same listener is
                                // handed to selectConflict, so this path sends nothing through
                                // onSignInFinish itself. For example, playerid=12345 is passed on
                                // as 12345L.
                                AuthV4Impl.isInProgressSign = false
                                AuthV4Impl.selectConflict(playerId.toLong(), listener)
                            } else if(action == "cancel") {
                                // 회원 선택 취소
                                // -> 기존 provider로 로그아웃
                                val provider = AuthV4ProviderAdapter.getInstance(conflictProviderType)
                                if (provider == null) {
                                    val message = "[selectLogin] this provider type is invalid. : $conflictProviderType"
                                    LoggerImpl.w(AuthV4.TAG, message)
                                    val resultApi = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, message)
                                    AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
                                    return
                                }

                                // This path uses WebViewSelectErrorLogoutListener, while the
                                // blank-scheme path uses WebViewSchemeCanceledLogoutListener.
                                provider.logout(WebViewSelectErrorLogoutListener(this))

                            } else {
                                val message = "[selectLogin] webView scheme (action) parse error: $action"
                                LoggerImpl.w(AuthV4.TAG, message)
                                val resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidSigninSelection, message)
                                AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
                            }
                        } catch (e: Exception) {
                            val message = "[selectLogin] webView scheme parse error: $select"
                            LoggerImpl.w(AuthV4.TAG, message)
                            val resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidSigninSelection, message)
                            AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
                        }
                    }
                    activity.finish()
                }

                // The full message, including failingUrl, goes to dL and into the result; dR gets
                // a shorter form without the URL.
                override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                    val message = "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                    LoggerImpl.dL(AuthV4.TAG, message)
                    LoggerImpl.dR(AuthV4.TAG, "[selectLogin] webView Error : errorCode : $errorCode decsription : $description")
                    val resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, message)
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
                    activity.finish()
                }
            })

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed here only when isCalledFinish() returns false; each callback
        // above calls activity.finish() on its own.
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
