/*
 * Creates a new Integration request by reflection on each call, so calls never share one.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.Integration

internal class AuthV4NetworkProvisionIntegrationFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Integration::class.java.newInstance()
    }
}
