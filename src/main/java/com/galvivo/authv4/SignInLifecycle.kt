/*
 * Shows the sign-in web view dialog when the hosting activity is created and turns the scheme
 * string it returns into an identity provider choice. A chosen idp that
 * AuthV4.ProviderType.getProviderType recognises is passed to AuthV4Impl.signIn with the same
 * listener. A blank scheme, an unparseable one or a load error is reported through
 * AuthV4Impl.onSignInFinish instead. Each callback finishes the activity, and onDestroy dismisses
 * the dialog only when isCalledFinish() returns false.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle

import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

class SignInLifecycle(
    private val postData: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener) : OnActivityLifecycle()
{
    lateinit var dialog: AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = AuthV4WebViewDialog(activity, UrlManager.AuthV4.viewIdp, postData, "hive", "signin", AuthV4WebViewDialog.CloseButtonType.TYPE_X,
            object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                override fun onWebViewFinish(select: String?) {
                    LoggerImpl.d(AuthV4.TAG, "showSignIn scheme: $select")
                    // Null, empty and blank schemes are all treated as the user cancelling, giving
                    // a CANCELED result with AuthV4CancelDialog.
                    if (select.isNullOrBlank()) {
                        // dialog canceled
                        val messageForUser = "[showSignIn] webView select error (canceled)"
                        LoggerImpl.w(AuthV4.TAG, "[showSignIn] webView select error (canceled)")
                        val resultApi = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, messageForUser)
                        AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
                    } else {
                        try {
                            val uri = Uri.parse(select)
                            // A missing idp, an idp that getProviderType does not map, or a URI
                            // that cannot be queried all throw into the catch below, which reports
                            // AuthV4NotSupportedProviderType.
                            val idp = uri.getQueryParameter("idp") ?: throw Exception("idp is null")

                            val providerType = AuthV4.ProviderType.getProviderType(idp)
                            LoggerImpl.d(AuthV4.TAG, "showSignIn providerType: $providerType")
                            if (providerType == null) throw Exception("provider type is null")

                            // The flag is cleared before signIn is called with the selected
                            // provider; no result goes through onSignInFinish on this path.
                            AuthV4Impl.isInProgressSign = false
                            AuthV4Impl.signIn(providerType, listener)
                        } catch (e: Exception) {
                            val message = "[showSignIn] webView scheme parse error: $select Exception: $e"
                            LoggerImpl.w(AuthV4.TAG, message)
                            val resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4NotSupportedProviderType, message)
                            AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
                        }
                    }
                    activity.finish()
                }

                override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                    val message = "[showSignIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                    LoggerImpl.dL(AuthV4.TAG, message)
                    // dR gets the message without failingUrl, while dL and the result carry the
                    // full text.
                    LoggerImpl.dR(AuthV4.TAG, "[showSignIn] webView Error : errorCode : $errorCode decsription : $description")
                    val resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, message)
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
                    activity.finish()
                }
            })

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Dismissed only when isCalledFinish() returns false; the dialog field must already have
        // been set by onCreate.
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
