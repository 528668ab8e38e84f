/*
 * Gives a new AddSetInfo protocol request, typed as ProtocolRequest, each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.AddSetInfo

internal object ProvisionAddSetInfoRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AddSetInfo()
    }
}
