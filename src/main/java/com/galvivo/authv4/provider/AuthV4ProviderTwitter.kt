/*
 * Signs users in through the Twitter Android SDK and keeps the resulting session, token and secret
 * on one shared object. login sets up the SDK with the consumer key and secret from the provider
 * JSON. It then reuses an existing session if it can, or drives a TwitterLoginButton, whose result
 * must come back through onResult. loggedIn copies session data into provider state, and logout
 * clears that state on a background thread. getProfile needs a stored session and fetches the
 * profile image through a small Retrofit users service before handing off to the adapter's
 * getProfile.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.AuthV4.TAG
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterApiClient
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import com.twitter.sdk.android.core.models.User
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

object AuthV4ProviderTwitter : AuthV4ProviderAdapter(AuthV4.ProviderType.TWITTER) {

    private const val KEY_consumerKey = "@consumerKey"
    private const val KEY_consumerSecret = "@consumerSecret"

    /**
     * Lazy, so the key is read once on first use; that read also stores it as providerAppId, and a
     * missing key yields an empty string.
     */
    internal val CONSUMER_KEY: String by lazy {
        val s = providerJsonObject.optString(KEY_consumerKey, "")
        myProviderInfo.providerAppId = s
        s
    }
    /**
     * Read once on first use; a missing entry yields an empty string rather than null.
     */
    internal val CONSUMER_SECRET: String by lazy {
        providerJsonObject.optString(KEY_consumerSecret, "")
    }

    /**
     * Kept between login and onResult so the activity result reaches the button that started the
     * flow; every interactive login replaces it.
     */
    private var loginButton: TwitterLoginButton? = null
    private var twitterSession: TwitterSession? = null
    /**
     * Publicly readable; set only in loggedIn and cleared in logout.
     */
    var userTokenSecret: String? = null
        private set

    /**
     * Every path, including exceptions from SDK setup, ends by passing a ResultAPI to the listener
     * through toMainThread.
     */
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(TAG, "[Provider Twitter] Login")
        try {
            // The SDK is initialized on each login call, before the TwitterCore session lookups
            // below.
            val config = TwitterConfig.Builder(HiveActivity.recentActivity.applicationContext)
                .twitterAuthConfig(TwitterAuthConfig(CONSUMER_KEY, CONSUMER_SECRET)).build()
            Twitter.initialize(config)

            // Both the flag and a stored session are needed to return early; if the flag is set
            // but twitterSession is null, the code falls through to the session manager check.
            if (isLogIn && null != twitterSession) {
                toMainThread(ResultAPI(), listener)
                return
            }

            // Check 만약 loginButton.performClick을 하지 않았는데도 TwitterCore / TwitterSessionManager에서 token을 획득할 수 있는 상태라면 단순히 그것을 활용한다.
            if (null != TwitterCore.getInstance().sessionManager?.activeSession?.authToken?.token) {
                // Reusing the active session goes through loggedIn, so the stored state matches an
                // interactive login.
                loggedIn(TwitterCore.getInstance().sessionManager.activeSession)
                toMainThread(ResultAPI(), listener)
                return
            }

            // The button exists only to be clicked programmatically; its callback turns the SDK
            // outcome into a ResultAPI and clears isLogIn on null data or failure.
            loginButton = TwitterLoginButton(HiveActivity.recentActivity).apply {
                callback = object : Callback<TwitterSession>() {
                    override fun success(result: Result<TwitterSession>?) {
                        LoggerImpl.d(TAG, "[Provider Twitter] Login - success")
                        toMainThread(
                                if (null != result?.data) {
                                    loggedIn(result.data)
                                    ResultAPI()
                                } else {
                                    // A success callback without session data is reported as a
                                    // developer error, not as a response failure.
                                    isLogIn = false
                                    ResultAPI(ResultAPI.DEVELOPER_ERROR,
                                            ResultAPI.Code.AuthV4TwitterInvalidParam,
                                            "TWITTER Login failed. - TwitterSession is null")
                                },
                                listener
                        )
                    }

                    override fun failure(exception: TwitterException?) {
                        LoggerImpl.w(TAG, "[Provider Twitter] Login - failure : $exception")
                        isLogIn = false
                        toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4TwitterResponseError,
                                "TWITTER Login failed. - " + exception), listener)
                    }
                }
            }
            // Starts the Twitter login UI; the callback runs only after onResult forwards the
            // activity result to this button.
            this.loginButton?.performClick()
        } catch (e: Exception) {
            LoggerImpl.e(TAG, "[Provider Twitter] Login - exception : $e")
            isLogIn = false
            toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4TwitterResponseError,
                    "TWITTER Login exception. - " + e), listener)
        }

    }

    /**
     * Copies token, secret, user id and consumer key into provider state, and sets isLogIn last.
     * It is called from both the reuse path and the button callback. getProfile depends on it
     * having run, because it returns INVALID_SESSION while twitterSession is null.
     */
    fun loggedIn(session: TwitterSession) {
        twitterSession = session

        val token = session.authToken.token
        LoggerImpl.dL(TAG, "[Provider Twitter] token received")
        userToken = token

        val tokenSecret = session.authToken.secret
        LoggerImpl.dL(TAG, "[Provider Twitter] tokenSecret received")
        userTokenSecret = tokenSecret

        val userId = session.userId.toString()
        LoggerImpl.dL(TAG, "[Provider Twitter] userId : $userId")
        myProviderInfo.providerUserId = userId
        myProviderInfo.providerAppId = CONSUMER_KEY

        LoggerImpl.dL(TAG, "[Provider Twitter] userName : " + session.userName)
        isLogIn = true
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(TAG, "[Provider Twitter] Twitter logout.")
        // The SDK session is cleared on a new thread, and any exception there is swallowed. Local
        // state is still reset and the listener still receives a success result.
        Thread {
            try {
                TwitterCore.getInstance().run {
                    sessionManager.clearActiveSession()
                }
            } catch (ignore: Exception) {
            }

            userToken = null
            userTokenSecret = null
            myProviderInfo.providerUserId = ""
            twitterSession = null
            isLogIn = false
            toMainThread(ResultAPI(), listener)
        }.start()
    }

    /**
     * The removal flag is not used; both logout overloads behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) = this.logout(logoutListener)


    override fun getProfile() {
        // Variant with no listener, so no result is delivered.
        getProfile(null)
    }
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(TAG, "[Provider Twitter] getProfile.")

        // userName comes from the session and is empty when none is stored; it is set before the
        // network call.
        userName = twitterSession?.userName ?: ""

        if (null != twitterSession)
            // Requests the user by id. On success, the HTTPS profile image URL is stored (null if
            // the response has no data) and control continues to the adapter's getProfile.
            UsersTwitterApiClient(twitterSession!!).usersService.show(twitterSession!!.userId).enqueue(object : Callback<User>() {
                override fun success(result: Result<User>?) {
                    result?.data?.profileImageUrlHttps.also {
                        LoggerImpl.dL(TAG, "[Provider Twitter] user - profileImageUrlHttps : $it")
                        LoggerImpl.dR(TAG, "[Provider Twitter] user - profileImageUrlHttps success")
                    }

                    userProfileImage = result?.data?.profileImageUrlHttps

                    super@AuthV4ProviderTwitter.getProfile(listener)
                }

                // A failed request posts INVALID_SESSION with the exception text on the main
                // thread; with a null listener nothing is delivered.
                override fun failure(exception: TwitterException?) {
                    "[Provider Twitter] user - exception : $exception".let {
                        LoggerImpl.w(it)
                        mainThreadHandler.post {
                            listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4TwitterResponseError, it) )
                        }
                    }
                }
            })
        else {
            "[Provider Twitter] getProfile ignored. twitter session is null".also {
                LoggerImpl.w(it)
                mainThreadHandler.post {
                    listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4TwitterResponseError, it) )
                }
            }
        }
    }

    /**
     * Always reports that friends are not supported, posted on the main thread.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        "[Provider Twitter] getFriends() - not supported.".let {
            LoggerImpl.w(TAG, it)
            mainThreadHandler.post(GetFriendsNotSupported(listener, it))
        }
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        // Results are ignored until login has created a button; filtering by requestCode is left
        // to the button's onActivityResult.
        if (null == loginButton)
            return

        loginButton?.run {
            LoggerImpl.d(TAG, "[Provider Twitter] onActivityResult resultCode : $responseCode")
            onActivityResult(requestCode, responseCode, intent)
        }
    }

    /**
     * Built from the session, so calls through usersService use that user's token.
     */
    private class UsersTwitterApiClient(session: TwitterSession) : TwitterApiClient(session) {
        val usersService: UsersService = getService(UsersService::class.java)
    }

    interface UsersService {
        /**
         * Retrofit endpoint; the user_id query parameter comes from the Long passed to show.
         */
        @GET("/1.1/users/show.json")
        fun show(@Query("user_id") id: Long?): Call<User>
    }

}
