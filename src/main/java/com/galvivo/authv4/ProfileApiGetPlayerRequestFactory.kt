/*
 * Gives a new GetPlayer protocol request, typed as ProtocolRequest, each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.profileapi.GetPlayer

internal object ProfileApiGetPlayerRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetPlayer()
    }
}
