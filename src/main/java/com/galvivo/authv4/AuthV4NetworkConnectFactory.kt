/*
 * Creates a new Connect request by reflection on each call, so calls never share one.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.Connect

internal class AuthV4NetworkConnectFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Connect::class.java.newInstance()
    }
}
