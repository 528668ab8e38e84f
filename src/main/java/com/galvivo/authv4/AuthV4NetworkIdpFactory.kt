/*
 * Creates a new Idp request by reflection on each call, so calls never share one.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.Idp

internal class AuthV4NetworkIdpFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Idp::class.java.newInstance()
    }
}
