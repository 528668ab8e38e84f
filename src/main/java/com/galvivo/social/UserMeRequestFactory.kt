/*
 * Creates a new UserMe request reflectively through its no-argument constructor on every
 * invocation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserMe

internal object UserMeRequestFactory :
    () -> ProtocolRequest {
    override fun invoke() = UserMe::class.java.newInstance()
}
