/*
 * Gives a new GetSession protocol request, typed as ProtocolRequest, each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.membership.GetSession

internal object MembershipGetSessionRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetSession()
    }
}
