/*
 * Gives a new GetMaintenance protocol request, typed as ProtocolRequest, each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.GetMaintenance

internal object ProvisionGetMaintenanceRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetMaintenance()
    }
}
