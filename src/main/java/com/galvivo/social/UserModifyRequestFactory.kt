/*
 * Creates a new UserModify request reflectively through its no-argument constructor on every
 * invocation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserModify

internal object UserModifyRequestFactory :
    () -> ProtocolRequest {
    override fun invoke() = UserModify::class.java.newInstance()
}
