/*
 * Builds a new SelectIdp request by reflection on every invoke, so requests are never shared.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SelectIdp

internal object AuthV4NetworkSelectIdpFactory :
    () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = SelectIdp::class.java.newInstance()
}
