package com.galvivo

import com.galvivo.social.SocialFacebookImpl

/**
 * 게임에 제공하는 Facebook 소셜 Facade. Each call goes to SocialFacebookImpl, which the
 * Facebook sign-in provider drives as well.
 */
object SocialFacebook {

    /** A Facebook user; [uid] is the Facebook user id. */
    class ProfileFacebook(
        val uid: String,
        val username: String? = null,
        val profileImageUrl: String? = null
    ) {
        override fun toString(): String = "ProfileFacebook(uid=$uid, username=$username, profileImageUrl=$profileImageUrl)"
    }

    interface ProfileListener {
        fun onProfile(result: ResultAPI, profileList: List<ProfileFacebook>?)
    }

    /** Connects Facebook when needed and answers the signed-in user as a one-item list. */
    fun getMyProfile(listener: ProfileListener) = SocialFacebookImpl.getInstance().getMyProfile(listener)

    /** Friends of the signed-in user who use this app. */
    fun getFriends(listener: ProfileListener) = SocialFacebookImpl.getInstance().getFriends(listener)

    fun disconnect() = SocialFacebookImpl.getInstance().disconnect()

    val isConnected: Boolean
        get() = SocialFacebookImpl.getInstance().isConnected

    val accessToken: String?
        get() = SocialFacebookImpl.getInstance().accessToken

    fun setPermissions(permissions: List<String>) = SocialFacebookImpl.getInstance().setPermissions(permissions)
}
