/*
 * Creates a new Disconnect request by reflection on each call, so calls never share one.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.Disconnect

internal class AuthV4NetworkDisconnectFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Disconnect::class.java.newInstance()
    }
}
