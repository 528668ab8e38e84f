/*
 * Each call reflectively builds a new AddressBookSync through its no-argument constructor and
 * returns it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.AddressBookSync

internal object AddressBookSyncFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = AddressBookSync::class.java.newInstance()
}
