/*
 * Gives a new GetAgreement protocol request, typed as ProtocolRequest, each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.GetAgreement

internal object ProvisionGetAgreementRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetAgreement()
    }
}
