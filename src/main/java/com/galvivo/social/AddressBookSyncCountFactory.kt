/*
 * Each call reflectively builds a new AddressBookSyncCount through its no-argument constructor and
 * returns it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.AddressBookSyncCount

internal object AddressBookSyncCountFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = AddressBookSyncCount::class.java.newInstance()
}
