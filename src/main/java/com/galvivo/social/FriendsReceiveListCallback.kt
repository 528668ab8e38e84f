/*
 * Wraps a callback so that each FriendsReceiveList it receives is passed on with
 * HiveGraph.toResultAPI applied to its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList

internal class FriendsReceiveListCallback(private val callback: (Any?, FriendsReceiveList) -> Unit) : (FriendsReceiveList) -> Unit {
    override fun invoke(it: FriendsReceiveList) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
