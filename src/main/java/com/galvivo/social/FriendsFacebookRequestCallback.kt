/*
 * Wraps a callback so that each FriendsFacebookRequest it receives is passed on with
 * HiveGraph.toResultAPI applied to its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest

internal class FriendsFacebookRequestCallback(private val callback: (Any?, FriendsFacebookRequest) -> Unit) : (FriendsFacebookRequest) -> Unit {
    override fun invoke(it: FriendsFacebookRequest) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
