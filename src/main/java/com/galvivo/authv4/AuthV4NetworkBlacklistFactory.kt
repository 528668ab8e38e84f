/*
 * Creates a new Blacklist request by reflection on each call, so calls never share one.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.Blacklist

internal class AuthV4NetworkBlacklistFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Blacklist::class.java.newInstance()
    }
}
