/*
 * Builds a new SignIn request by reflection each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SignIn

internal object AuthV4NetworkSignInFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = SignIn::class.java.newInstance()
}
