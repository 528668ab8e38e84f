/*
 * Each call reflectively builds a new FriendsAllEx through its no-argument constructor and returns
 * it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsAllEx

internal object FriendsAllExFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = FriendsAllEx::class.java.newInstance()
}
