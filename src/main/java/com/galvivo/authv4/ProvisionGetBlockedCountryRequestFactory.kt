/*
 * Gives a new GetBlockedCountry protocol request, typed as ProtocolRequest, each time it is
 * invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.GetBlockedCountry

internal object ProvisionGetBlockedCountryRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetBlockedCountry()
    }
}
