/*
 * On invoke, passes HiveGraph.toResultAPI of the FriendsRejectRequest's response, then that same
 * request, to the wrapped callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest

internal class HiveGraphRejectRequestCallback(
    private val callback: (Any?, Any?) -> Unit
) : (FriendsRejectRequest) -> Unit {
    override fun invoke(it: FriendsRejectRequest) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
