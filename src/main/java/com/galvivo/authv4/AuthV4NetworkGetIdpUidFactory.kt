/*
 * Creates a new GetIdpUid request by reflection on each call, so calls never share one.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.GetIdpUid

internal class AuthV4NetworkGetIdpUidFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetIdpUid::class.java.newInstance()
    }
}
