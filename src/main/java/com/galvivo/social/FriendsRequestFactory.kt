/*
 * Each call reflectively builds a new FriendsRequest through its no-argument constructor and
 * returns it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest

internal object FriendsRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = FriendsRequest::class.java.newInstance()
}
