/*
 * Connects the AuthV4 provider calls to SocialFacebookImpl for the Facebook type. Login asks
 * SocialFacebookImpl for the user's own profile, stores its uid in myProviderInfo and caches the
 * profile. getProfile later copies that cached profile into userName and userProfileImage before
 * handing off to the adapter's base getProfile. Login state and access token are read live from
 * SocialFacebookImpl. Each asynchronous SocialFacebookImpl reply is mapped to an AuthV4 result
 * code and sent to the listener on the main thread.
 */
package com.galvivo.authv4.provider

import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialFacebookImpl

object AuthV4ProviderFacebook : AuthV4ProviderAdapter(AuthV4.ProviderType.FACEBOOK) {
    /**
     * Set only by a login that returns exactly one profile; getProfile reads it, and logout leaves
     * it as it is.
     */
    private var profileFacebook: SocialFacebook.ProfileFacebook? = null

    /**
     * This re-reads the state from SocialFacebookImpl on every read, replacing any value set
     * before.
     */
    override var isLogIn: Boolean = false
        get() {
            field = SocialFacebookImpl.getInstance().isConnected
            return field
        }
        internal set

    /**
     * This reads from SocialFacebookImpl on every read, so a token set before is replaced here.
     */
    override var userToken: String? = null
        get() {
            field = SocialFacebookImpl.getInstance().accessToken
            return field
        }

    internal override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login")
        SocialFacebookImpl.getInstance().getMyProfile(object : SocialFacebook.ProfileListener {
            override fun onProfile(api: ResultAPI, list: List<SocialFacebook.ProfileFacebook>?) {
                LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login" + api)
                var resultApi = api
                // A success with a null list skips to the when below and, unless its code matches
                // a case there, is passed on unchanged.
                if (resultApi.isSuccess && list != null) {
                    // Only a single returned profile is taken as the logged-in user.
                    if (!list.isEmpty() && list.size == 1) {
                        list[0].let {
                            myProviderInfo.providerUserId = it.uid
                            isLogIn = true
                            profileFacebook = it
                        }
                    }
                    // This tests the stored uid rather than the list. With zero or several
                    // profiles it fails only when no earlier uid remains, for example the empty
                    // string that logout writes.
                    if (TextUtils.isEmpty(myProviderInfo.providerUserId)) {
                        resultApi = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4FacebookInvalidResponseData,
                            "facebook profile uid is empty."
                        )
                    }
                } else when (api.code) {
                    // Facebook codes are translated into AuthV4 ones here, and any other failure
                    // code goes on as Facebook sent it.
                    ResultAPI.Code.SocialFacebookCancelGetProfile -> resultApi = ResultAPI(
                        ResultAPI.CANCELED,
                        ResultAPI.Code.AuthV4FacebookCancel,
                        "Login is canceled!"
                    )
                    // The error text from Facebook is kept as the message.
                    ResultAPI.Code.SocialFacebookResponseFailGetProfile -> resultApi = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4FacebookResponseError,
                        api.errorMessage
                    )
                    else -> {
                    }
                }
                LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] providerInfo: $myProviderInfo")
                toMainThread(resultApi, listener)
            }
        })
    }

    internal override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Logout")
        // Disconnecting first means the isLogIn getter, which reads the connection state, reports
        // false from here on.
        SocialFacebookImpl.getInstance().disconnect()
        myProviderInfo.providerUserId = ""
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    /**
     * Either way, the session is disconnected, the stored uid and login flag are cleared, and the
     * listener is notified.
     */
    internal override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(listener)
    }

    internal override fun getProfile() {
        getProfile(null)
    }

    internal override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // Without a cached profile both fields become null, since the safe calls yield null.
        userProfileImage = profileFacebook?.profileImageUrl
        userName = profileFacebook?.username
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] getFriends")
        SocialFacebookImpl.getInstance().getFriends(object : SocialFacebook.ProfileListener {
            override fun onProfile(
                api: ResultAPI,
                list: List<SocialFacebook.ProfileFacebook>?
            ) {
                var result = api
                var uidList: ArrayList<String>? = null
                // Success always yields a non-null uid list, possibly empty, while failure leaves
                // it null.
                if (result.isSuccess) {
                    uidList = ArrayList()
                    if (!list.isNullOrEmpty()) {
                        for (i in list.indices) {
                            uidList.add(list[i].uid)
                        }
                        // With one or more friends the result is replaced by a default ResultAPI.
                        // With none it stays SUCCESS but carries a zero-friend message.
                        result = ResultAPI()
                    } else {
                        LoggerImpl.w(
                            AuthV4.TAG,
                            "[Provider Facebook] getFriends Friend : 0."
                        )
                        result = ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "[Provider Facebook] getFriends Friend : 0."
                        )
                    }
                } else {
                    LoggerImpl.w(
                        AuthV4.TAG,
                        "[Provider Facebook] getFriends Fail."
                    )
                    // Every failure code collapses into AuthV4FacebookResponseFailGetFriends, and
                    // the original error text is dropped.
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4FacebookResponseFailGetFriends, "[Provider Facebook] getFriends Fail."
                    )
                }
                // The result and list are captured now and delivered on the main thread.
                getMainThreadHandler().post(object : Runnable {
                    override fun run() {
                        listener.onProviderFriendsListener(result, uidList)
                    }
                })
            }
        })
    }

}
