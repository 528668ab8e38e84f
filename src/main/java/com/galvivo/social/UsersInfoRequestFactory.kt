/*
 * Creates a new UsersInfo request reflectively through its no-argument constructor on every
 * invocation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UsersInfo

internal object UsersInfoRequestFactory :
    () -> ProtocolRequest {
    override fun invoke() = UsersInfo::class.java.newInstance()
}
