/*
 * Each call reflectively builds a new FriendsInGameEx through its no-argument constructor and
 * returns it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGameEx

internal object FriendsInGameExFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = FriendsInGameEx::class.java.newInstance()
}
