/*
 * Builds a new SignInIdp request by reflection each time it is invoked, never reusing one.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SignInIdp

internal object AuthV4NetworkSignInIdpFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignInIdp::class.java.newInstance()
    }
}
