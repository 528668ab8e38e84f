/*
 * Holds only the read permissions to ask for. Sign-in state is read from the Facebook SDK's
 * current AccessToken each time, so isConnected and accessToken follow any sign-in or logout. With
 * a token, getMyProfile goes straight to an async "me" Graph request. Without one, a lifecycle
 * object registers a login callback, starts the login, and forwards the activity's results to the
 * CallbackManager. Its answer() guard lets success, cancel, error or the activity's destruction
 * produce a single reply. toProfile maps both "me" and friend objects.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * Facebook sign-in and Graph look-ups behind SocialFacebook and the Facebook sign-in provider.
 * getMyProfile signs in first when there is no token (in a HiveUiActivity that receives the login
 * activity's result), then answers the user as a one-item list. Listeners hear once, on the main
 * thread.
 */
class SocialFacebookImpl private constructor() {

    companion object {
        private const val TAG = "[SocialFacebookImpl]"

        /**
         * Built on the first getInstance() call. Kotlin's default lazy is synchronized, so
         * concurrent callers share one instance.
         */
        private val shared: SocialFacebookImpl by lazy { SocialFacebookImpl() }

        @JvmStatic
        fun getInstance(): SocialFacebookImpl = shared
    }

    // 로그인 시 요청할 읽기 권한
    private var permissions: List<String> = listOf("public_profile")

    val isConnected: Boolean
        get() = AccessToken.getCurrentAccessToken() != null

    val accessToken: String?
        get() = AccessToken.getCurrentAccessToken()?.token

    /**
     * Duplicates are removed and public_profile stays first, so ["email","public_profile"] becomes
     * ["public_profile","email"].
     */
    fun setPermissions(permissions: List<String>) {
        // public_profile is what the profile look-up needs, so it is always asked for.
        this.permissions = (listOf("public_profile") + permissions).distinct()
    }

    fun getMyProfile(listener: SocialFacebook.ProfileListener) {
        val token = AccessToken.getCurrentAccessToken()
        if (token != null) {
            requestMe(token, listener)
            return
        }
        // The login UI is hosted on the most recent HiveActivity, and its lifecycle callbacks
        // below drive the whole sign-in.
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            val callbackManager: CallbackManager = CallbackManager.Factory.create()
            var answered = false

            // Sets answered before finish(), so the onDestroy that follows does not send a second,
            // cancelling reply.
            fun answer(activity: Activity, block: () -> Unit) {
                if (answered) return
                answered = true
                activity.finish()
                block()
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // Registered before the login starts, so the result forwarded by onActivityResult
                // always finds a callback.
                LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        answer(activity) { requestMe(result.accessToken, listener) }
                    }

                    override fun onCancel() {
                        answer(activity) {
                            listener.onProfile(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelGetProfile, "login canceled"), null)
                        }
                    }

                    override fun onError(error: FacebookException) {
                        LoggerImpl.w(TAG, "login error: $error")
                        answer(activity) {
                            listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialFacebookResponseFailGetProfile, error.message), null)
                        }
                    }
                })
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                super.onActivityResult(activity, requestCode, resultCode, data)
                // Without this forwarding, none of the FacebookCallback methods would ever be
                // called.
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }

            override fun onDestroy(activity: Activity) {
                // Closed before the login answered: the user backed out.
                if (!answered) {
                    answered = true
                    listener.onProfile(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelGetProfile, "login closed"), null)
                }
                super.onDestroy(activity)
            }
        })
    }

    private fun requestMe(token: AccessToken, listener: SocialFacebook.ProfileListener) {
        // A null user (a failed request) or one without an id is reported as a response failure,
        // never as an empty success.
        GraphRequest.newMeRequest(token) { me, _ ->
            val profile = me?.let { toProfile(it) }
            if (profile == null || profile.uid.isEmpty()) {
                listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialFacebookResponseFailGetProfile, "no profile"), null)
            } else {
                listener.onProfile(ResultAPI(), listOf(profile))
            }
        }.executeAsync()
    }

    /** The signed-in user's friends who use this app; fails when nobody is signed in. */
    fun getFriends(listener: SocialFacebook.ProfileListener) {
        val token = AccessToken.getCurrentAccessToken()
        if (token == null) {
            listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialFacebookResponseFailGetProfile, "not connected"), null)
            return
        }
        GraphRequest.newMyFriendsRequest(token) { friends, _ ->
            if (friends == null) {
                listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialFacebookResponseFailGetProfile, "no friends list"), null)
                return@newMyFriendsRequest
            }
            val list = ArrayList<SocialFacebook.ProfileFacebook>()
            for (i in 0 until friends.length()) {
                // Friends without an id are dropped, so the list can be shorter than the Graph
                // answer or empty.
                friends.optJSONObject(i)?.let { toProfile(it) }?.takeIf { it.uid.isNotEmpty() }?.let { list.add(it) }
            }
            listener.onProfile(ResultAPI(), list)
        }.executeAsync()
    }

    fun disconnect() {
        // Clears the SDK's current token, so isConnected turns false and the next getMyProfile
        // shows the login again.
        LoginManager.getInstance().logOut()
    }

    private fun toProfile(json: JSONObject): SocialFacebook.ProfileFacebook {
        // A missing id becomes an empty string, which callers treat as no profile. The picture is
        // null unless picture.data.url is present.
        val id = json.optString("id")
        val picture = json.optJSONObject("picture")?.optJSONObject("data")?.optString("url")
        return SocialFacebook.ProfileFacebook(id, json.optString("name").takeIf { json.has("name") }, picture)
    }
}
