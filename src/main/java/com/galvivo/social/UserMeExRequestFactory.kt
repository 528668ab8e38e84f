/*
 * Creates a new UserMeEx request reflectively through its no-argument constructor on every
 * invocation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserMeEx

internal object UserMeExRequestFactory :
    () -> ProtocolRequest {
    override fun invoke() = UserMeEx::class.java.newInstance()
}
