/*
 * Signs a user in with the LINE SDK and keeps the resulting token, user id and profile in the
 * shared state of this single object. login first checks the stored LINE token on a background
 * thread. If that check and the profile fetch both succeed, it reports success at once; otherwise
 * it opens the LINE login screen for a result. That result returns through onResult, which matches
 * the random request code, fills the same fields and reports to the listener saved by login.
 * logout clears these fields, and getProfile copies the cached profile into the adapter's name and
 * image fields before delegating.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.prilerex.hivecore.HiveCoreInitProvider
import java.security.SecureRandom

/**
 * LINE SDK를 사용하는 로그인 프로바이더.
 */
object AuthV4ProviderLine : AuthV4ProviderAdapter(AuthV4.ProviderType.LINE) {
    /**
     * Key read from the provider JSON; when the key is missing, the channel id is an empty string.
     */
    private const val KEY_channelId = "@channelId"
    // Declared before the lazy values below that are built from them.
    private val channelIdInitializer: () -> String = { providerJsonObject.optString(KEY_channelId, "") }
    /**
     * Runs on the first use of lineApiClient and reads CHANNEL_ID, so the channel id is resolved
     * from the provider JSON at that point.
     */
    private val lineApiClientInitializer: () -> LineApiClient = { LineApiClientBuilder(HiveCoreInitProvider.initContext, CHANNEL_ID).build() }
    /**
     * Picks a request code in 0 until 65500, once per process; onResult compares against it to
     * tell LINE results apart from other activity results.
     */
    private val requestCodeInitializer: () -> Int = { SecureRandom().nextInt(65500) }
    internal val CHANNEL_ID by lazy(channelIdInitializer)
    internal val lineApiClient by lazy(lineApiClientInitializer)
    /**
     * Cached profile; login treats isLogIn together with a non-null profile as already signed in,
     * and getProfile reads the display name and picture from it.
     */
    private var lineProfile: LineProfile? = null
    /**
     * Held across the activity round trip so that onResult can report to whoever called login.
     */
    private var loginListener: ProviderLoginListener? = null
    internal val REQUEST_CODE by lazy(requestCodeInitializer)

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - channel_id : $CHANNEL_ID")

        loginListener = listener

        // Already signed in with a cached profile, so success is reported without any network
        // call.
        if (isLogIn && lineProfile != null) {
            toMainThread(ResultAPI(), listener)
            loginListener = null
            return
        }

        // verifyToken and the profile request are blocking SDK calls, so they run on a new thread,
        // and results are posted back through toMainThread.
        Thread {

            try {
                var verified = false
                val expiredApiResponse = lineApiClient.verifyToken()

                // The login stays silent only when both the token check and the profile fetch
                // return SUCCESS; any other response code falls through to the login screen.
                if (expiredApiResponse.responseCode == LineApiResponseCode.SUCCESS) {
                    val profileResponse = lineApiClient.profile
                    if (profileResponse.responseCode == LineApiResponseCode.SUCCESS) {
                        userToken = expiredApiResponse.responseData!!.accessToken.tokenString
                        myProviderInfo.providerUserId = profileResponse.responseData!!.userId
                        myProviderInfo.providerAppId = CHANNEL_ID
                        lineProfile = profileResponse.responseData
                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")
                        isLogIn = true

                        toMainThread(ResultAPI(), listener)
                        loginListener = null
                        // Marks success so the interactive login below is skipped.
                        verified = true
                    }
                }

                // 기존 토큰이 유효하지 않으면 LINE 로그인 화면을 띄운다
                if (!verified) {
                    // Requests the PROFILE scope with an aggressive bot prompt; the intent is
                    // started from the most recent activity, whose result reaches onResult.
                    val loginIntent = LineLoginApi.getLoginIntent(
                            HiveActivity.recentActivity,
                            CHANNEL_ID,
                            LineAuthenticationParams.Builder()
                                    .botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                                    .scopes(listOf(Scope.PROFILE))
                                    .build()
                    )
                    HiveActivity.recentActivity.startActivityForResult(loginIntent, REQUEST_CODE)
                }
            } catch (e: Exception) {
                // Any exception while verifying the token or launching the login screen is
                // reported as a failure with the LINE invalid-param code.
                val msg = "[Provider Line] login failed - $e"
                LoggerImpl.w(AuthV4.TAG, msg)
                toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineInvalidParam, msg), listener)
                loginListener = null
            }
        }.start()
    }

    override fun onResult(requestCode: Int, responseCode: Int, data: Intent?) {
        // Results with any other request code are passed to the base adapter.
        if (requestCode == REQUEST_CODE) {
            val result = LineLoginApi.getLoginResultFromIntent(data)

            LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - ResponseCode : ${result!!.responseCode}")

            val resultAPI = when (result.responseCode) {

                LineApiResponseCode.SUCCESS -> {
                    // The token comes from the credential and may end up null. The ids and profile
                    // are set only when the result carries a profile, but isLogIn becomes true
                    // either way.
                    userToken = result.lineCredential?.accessToken?.tokenString
                    result.lineProfile?.run {
                        myProviderInfo.providerUserId = userId
                        myProviderInfo.providerAppId = CHANNEL_ID
                        lineProfile = result.lineProfile
                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")
                    }
                    isLogIn = true

                    ResultAPI()
                }
                // A user cancel maps to CANCELED and a connection failure maps to NETWORK; every
                // other code becomes a generic response failure.
                LineApiResponseCode.CANCEL -> ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4LineCancel, "LINE Login Canceled by user.")
                LineApiResponseCode.NETWORK_ERROR -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4LineNetworkError, "LINE login failed because the SDK could not connect to the LINE Platform.")
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineResponseError, "LINE Login canceled due to other error. - ${result.responseCode}")
            }

            // Reports to the listener that login stored.
            toMainThread(resultAPI, loginListener)
        } else {
            super.onResult(requestCode, responseCode, data)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Line logout.")

        Thread {
            try {
                // SDK logout errors are ignored, so the local sign-in state below is cleared in
                // every case.
                lineApiClient.logout()
            } catch (e: Exception) {
                // do nothing
            }
            // remove all
            userToken = null
            myProviderInfo.providerUserId = ""
            lineProfile = null
            isLogIn = false
            toMainThread(ResultAPI(), listener)
        }.start()
    }

    /**
     * The flag has no effect; this behaves exactly like the plain logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // With no cached profile, for example after logout, the name becomes empty and the image
        // null.
        userName = lineProfile?.displayName ?: ""
        userProfileImage = lineProfile?.pictureUrl?.toString()
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider Line] getFriends() - not supported.")
        // Reports that friends are not supported, posted to the main thread rather than called
        // inline.
        mainThreadHandler.post(friendsNotSupportedRunnable(listener, "[Provider Line] getFriends() - not supported."))
    }
}
