/*
 * Signs the user in to QQ and keeps this provider's state in the adapter's shared fields. login
 * answers at once when there is no app id or when a valid Tencent session is already marked as
 * logged in; otherwise it stores the listener and opens the Tencent login screen. The SDK's answer
 * reaches uiListener through onResult, which saves the openid and token and then hands one result
 * to the stored listener. Logout clears the Tencent session and the cached id and token, and
 * friends are not offered.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.HiveCoreInitProvider
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * QQ sign-in (Tencent SDK), app id from hive_config `qq/@id`. The login screen answers through
 * onResult; its openid is the provider user id and its access token the user token.
 */
object AuthV4ProviderQQ : AuthV4ProviderAdapter(AuthV4.ProviderType.QQ) {
    private const val KEY_id = "@id"
    private const val SCOPE = "get_user_info"

    /**
     * Read once, on first use; a missing key gives "", which leaves tencent null.
     */
    private val appId: String by lazy { providerJsonObject.optString(KEY_id, "") }
    /**
     * Created once and reused for every login. When it is null, login reports INVALID_PARAM with
     * AuthV4NotSupportedProviderType.
     */
    private val tencent: Tencent? by lazy {
        if (appId.isBlank()) null else Tencent.createInstance(appId, HiveCoreInitProvider.initContext)
    }

    /** The activity the login screen is opened from (SocialQQImpl hands its host). */
    private var activity: Activity? = null
    /**
     * Set only while the login screen is open. A second login before the answer replaces it, so
     * only the newest listener hears the result.
     */
    private var loginListener: ProviderLoginListener? = null

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider QQ] Login")
        val api = tencent
        if (api == null) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Provider QQ] qq/@id is missing in hive_config."), listener)
            return
        }
        // Both must hold: a valid Tencent session while isLogIn is false still opens the login
        // screen.
        if (api.isSessionValid && isLogIn) {
            toMainThread(ResultAPI(), listener)
            return
        }
        loginListener = listener
        // Falls back to HiveActivity.recentActivity when setActivity was never called.
        api.login(activity ?: HiveActivity.recentActivity, SCOPE, uiListener)
    }

    private val uiListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            // A response that is not a JSONObject gives an empty openid and token, and so the
            // failure below.
            val json = response as? JSONObject
            val openId = json?.optString("openid").orEmpty()
            val token = json?.optString("access_token").orEmpty()
            if (openId.isBlank() || token.isBlank()) {
                answerLogin(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailProviderUserID, "[Provider QQ] no openid in $json"))
                return
            }
            tencent?.setOpenId(openId)
            tencent?.setAccessToken(token, json?.optString("expires_in"))
            myProviderInfo.providerUserId = openId
            myProviderInfo.providerAppId = appId
            userToken = token
            isLogIn = true
            // The fields are set before answering, so the listener already sees the provider info
            // filled in.
            answerLogin(ResultAPI())
        }

        override fun onError(error: UiError?) {
            answerLogin(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailProviderUserID, "[Provider QQ] login error: $error"))
        }

        override fun onCancel() {
            answerLogin(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[Provider QQ] login canceled."))
        }
    }

    private fun answerLogin(result: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[Provider QQ] Login result: $result")
        // The listener is cleared after posting, so a later callback from the SDK finds null and
        // is dropped.
        loginListener?.let { toMainThread(result, it) }
        loginListener = null
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        // onActivityResultData returns whether the request belonged to Tencent; any other request
        // goes to the adapter.
        if (!Tencent.onActivityResultData(requestCode, responseCode, intent, uiListener)) {
            super.onResult(requestCode, responseCode, intent)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider QQ] Logout")
        tencent?.logout(HiveCoreInitProvider.initContext)
        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    /**
     * bRemoveProviderAlso is ignored; this does the same as the plain logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        // FriendsRunnable answers NOT_SUPPORTED with a null id list.
        getMainThreadHandler().post(FriendsRunnable(listener, "[Provider QQ] getFriends() - not supported."))
    }
}
