/*
 * Stands in for the Weibo login provider and rejects every operation it overrides. Each call logs
 * a warning and reports a NOT_SUPPORTED ResultAPI with code AuthV4NotSupportedProviderType to the
 * caller's listener. login and logout pass the result through toMainThread. getProfile and
 * getFriends post it directly to getMainThreadHandler. The object keeps no state, so calls may
 * come in any order.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderWeibo : AuthV4ProviderAdapter(AuthV4.ProviderType.WEIBO) {

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Weibo is not supported provider.")
        toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Weibo is not supported provider."), listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Weibo is not supported provider.")
        toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Weibo is not supported provider."), listener)
    }

    /**
     * bRemoveProviderAlso is ignored, and the call gives the same not-supported result as the
     * one-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        return logout(logoutListener);
    }

    /**
     * With a null listener, the only visible effect is the logged warning; no result is delivered
     * to anyone.
     */
    override fun getProfile() = getProfile(null)

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Weibo is not supported provider.")
        listener?.let {
            getMainThreadHandler().post {
                it.onProviderGetProfileListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] Weibo is not supported provider."))
            }
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Weibo is not supported provider.")
        // The friends argument is null because there is no data to return alongside the failure.
        getMainThreadHandler().post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Weibo is not supported provider."), null)
        }
    }
}
