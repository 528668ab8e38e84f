/*
 * Creates a new GetPolicy request by reflection on each call, so calls never share one.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.GetPolicy

internal class AuthV4NetworkGetPolicyFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetPolicy::class.java.newInstance()
    }
}
