package com.galvivo.authv4.provider

import com.galvivo.ResultAPI

/**
 * The answer of getFriends from a provider that has no friend list (HIVE, LINE, Twitter, QQ):
 * NOT_SUPPORTED with the provider's [message] and no ids.
 */
internal class FriendsRunnable(
    private val listener: AuthV4ProviderAdapter.ProviderFriendsListener,
    private val message: String
) : Runnable {
    override fun run() {
        listener.onProviderFriendsListener(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, message), null
        )
    }
}

internal fun friendsNotSupportedRunnable(listener: AuthV4ProviderAdapter.ProviderFriendsListener, message: String): Runnable =
    FriendsRunnable(listener, message)

internal typealias GetFriendsNotSupported = FriendsRunnable
