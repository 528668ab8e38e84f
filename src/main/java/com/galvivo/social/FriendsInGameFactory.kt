/*
 * Each call reflectively builds a new FriendsInGame through its no-argument constructor and
 * returns it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGame

internal object FriendsInGameFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = FriendsInGame::class.java.newInstance()
}
