/*
 * Each call reflectively builds a new FriendsFacebookRequest through its no-argument constructor,
 * and any exception thrown by that constructor propagates to the caller.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest

internal object FriendsFacebookRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = FriendsFacebookRequest::class.java.newInstance()
}
