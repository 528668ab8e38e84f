/*
 * Signs the user in to VK and reads the user's friend ids. login first initializes the VK SDK once
 * from the numeric app id. It then takes a token the SDK already reports, or stores the listener
 * and opens the VK login screen, whose answer comes back through the VKCallback in onResult. Both
 * paths pass the token to loggedIn, which fills the provider info, the user token and isLogIn.
 * getFriends relies on isLogIn, and logout clears that state again.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.HiveCoreInitProvider
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.VKResponse

/**
 * VK sign-in (VK SDK), app id from hive_config `vk/@id`. The login screen answers through onResult.
 * VK is one of the two providers whose friends the game can ask for (getProviderFriendsList).
 */
object AuthV4ProviderVK : AuthV4ProviderAdapter(AuthV4.ProviderType.VK) {
    private const val KEY_id = "@id"
    /**
     * Only the friends permission is asked for, which is what friends.get below needs.
     */
    private val SCOPES = arrayOf("friends")

    private val appId: String by lazy { providerJsonObject.optString(KEY_id, "") }
    /**
     * Becomes true only after VKSdk.initialize; logout checks it so that VKSdk.logout is not
     * called before the SDK was set up.
     */
    private var isInitialized = false
    private var loginListener: ProviderLoginListener? = null

    private fun initialize(): Boolean {
        if (!isInitialized) {
            // The app id must parse as an Int: "123456" gives 123456, while "" or "abc" gives null
            // and false. Nothing is marked initialized then, so the next login tries again.
            val id = appId.toIntOrNull() ?: return false
            VKSdk.initialize(HiveCoreInitProvider.initContext, id)
            isInitialized = true
        }
        return true
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider VK] Login")
        if (!initialize()) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Provider VK] vk/@id is missing in hive_config."), listener)
            return
        }
        val token = VKAccessToken.currentToken()
        // Unlike QQ, isLogIn is not checked here: any token the SDK reports counts as signed in,
        // without showing a screen.
        if (VKSdk.isLoggedIn() && token != null) {
            loggedIn(token)
            toMainThread(ResultAPI(), listener)
            return
        }
        loginListener = listener
        // Always opened from HiveActivity.recentActivity.
        VKSdk.login(HiveActivity.recentActivity, *SCOPES)
    }

    private fun loggedIn(token: VKAccessToken) {
        myProviderInfo.providerUserId = token.userId
        myProviderInfo.providerAppId = appId
        userToken = token.accessToken
        isLogIn = true
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        val handled = VKSdk.onActivityResult(requestCode, responseCode, intent, object : VKCallback<VKAccessToken> {
            override fun onResult(result: VKAccessToken) {
                loggedIn(result)
                answerLogin(ResultAPI())
            }

            override fun onError(error: VKError) {
                // VK_CANCELED maps to CANCELED with AuthV4CancelDialog; every other VK error maps
                // to RESPONSE_FAIL.
                answerLogin(
                    if (error.errorCode == VKError.VK_CANCELED) ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[Provider VK] login canceled.")
                    else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailProviderUserID, "[Provider VK] login error: $error")
                )
            }
        })
        // handled is false when the request was not VK's, and then the adapter's onResult deals
        // with it.
        if (!handled) super.onResult(requestCode, responseCode, intent)
    }

    private fun answerLogin(result: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[Provider VK] Login result: $result")
        // The listener is cleared after posting, so only one answer is given per stored listener.
        loginListener?.let { toMainThread(result, it) }
        loginListener = null
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider VK] Logout")
        // The guard keeps logout from touching an SDK that login never initialized, for example
        // when the app id was invalid.
        if (isInitialized) VKSdk.logout()
        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /** The VK user ids of the user's friends. */
    override fun getFriends(listener: ProviderFriendsListener) {
        // Only the flag is checked; the token itself is not validated before the request.
        if (!isLogIn) {
            getMainThreadHandler().post {
                listener.onProviderFriendsListener(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "[Provider VK] getFriends - need login."), null)
            }
            return
        }
        VKRequest("friends.get").executeWithListener(object : VKRequest.VKRequestListener() {
            override fun onComplete(response: VKResponse) {
                // Expects {"response":{"items":[...]}}. A missing part gives an empty list that is
                // still reported as a success; items [101, 202] give ["101", "202"] through
                // optString.
                val items = response.json.optJSONObject("response")?.optJSONArray("items")
                val ids = ArrayList<String>()
                if (items != null) for (i in 0 until items.length()) ids.add(items.optString(i))
                // The answer is passed from the VK listener directly, without going through
                // getMainThreadHandler as the need-login branch does.
                listener.onProviderFriendsListener(ResultAPI(), ids)
            }

            override fun onError(error: VKError) {
                listener.onProviderFriendsListener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailGetFriendList, "[Provider VK] getFriends error: $error"), null)
            }
        })
    }
}
