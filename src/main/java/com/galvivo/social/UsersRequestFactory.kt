/*
 * Creates a new Users request reflectively through its no-argument constructor on every
 * invocation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.Users

internal object UsersRequestFactory :
    () -> ProtocolRequest {
    override fun invoke() = Users::class.java.newInstance()
}
