package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Sign in with Apple has no Android SDK here. Every operation reports NOT_SUPPORTED with
 * AuthV4NotSupportedProviderType, so callers can branch on the code instead of the message.
 */
object AuthV4ProviderSignInApple : AuthV4ProviderAdapter(AuthV4.ProviderType.SIGNIN_APPLE) {
    internal override fun login(listener: ProviderLoginListener) {
        "[Login] Sign in with Apple is not supported provider.".let { msg ->
            LoggerImpl.w(AuthV4.TAG, msg)
            toMainThread(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    msg
                ), listener
            )
        }
    }

    internal override fun logout(listener: ProviderLogoutListener) {
        "[Logout] Sign in with Apple is not supported provider.".let { msg ->
            LoggerImpl.w(AuthV4.TAG, msg)
            toMainThread(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    msg
                ), listener
            )
        }
    }

    // Sign in with Apple is not supported, so there is nothing to log out from.
    internal override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    internal override fun getProfile() {
        getProfile(null)
    }

    internal override fun getProfile(listener: ProviderGetProfileListener?) {
        "[getProfile] Sign in with Apple is not supported provider.".let { msg ->
            LoggerImpl.w(AuthV4.TAG, msg)
            // This posts to the main thread handler directly because the listener may be null; a
            // null listener means the result is only logged.
            getMainThreadHandler().post {
                listener?.onProviderGetProfileListener(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.AuthV4NotSupportedProviderType,
                        msg
                    )
                )
            }
        }
    }

    internal override fun getFriends(listener: ProviderFriendsListener) {
        "[getFriends] Sign in with Apple is not supported provider.".let { msg ->
            LoggerImpl.w(AuthV4.TAG, msg)
            // The friend list is always null, because there is no friend data to return.
            getMainThreadHandler().post {
                listener.onProviderFriendsListener(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.AuthV4NotSupportedProviderType,
                        msg
                    ), null
                )
            }
        }
    }
}
