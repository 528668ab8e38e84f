/*
 * Each call reflectively builds a new FriendsAll through its no-argument constructor and returns
 * it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsAll

internal object FriendsAllFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = FriendsAll::class.java.newInstance()
}
