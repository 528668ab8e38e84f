/*
 * Wraps a callback so that each FriendsRequest it receives is passed on with HiveGraph.toResultAPI
 * of its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest

internal class FriendsRequestCallback(private val callback: (Any?, FriendsRequest) -> Unit) : (FriendsRequest) -> Unit {
    override fun invoke(it: FriendsRequest) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
