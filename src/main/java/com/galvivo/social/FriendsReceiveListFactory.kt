/*
 * Each call reflectively builds a new FriendsReceiveList through its no-argument constructor, and
 * any exception thrown by that constructor propagates to the caller.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList

internal object FriendsReceiveListFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = FriendsReceiveList::class.java.newInstance()
}
