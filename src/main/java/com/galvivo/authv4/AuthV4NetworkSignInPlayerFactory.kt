/*
 * Builds a new SignInPlayer request by reflection on every invoke, so each call gets its own.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.SignInPlayer

internal object AuthV4NetworkSignInPlayerFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignInPlayer::class.java.newInstance()
    }
}
