/*
 * Adapts a SelectIdp response for the callback, converting it to a ResultAPI and passing the
 * playerInfo captured at construction through unchanged.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class AuthV4NetworkSelectIdpCallback(
    private val callback: (ResultAPI, SelectIdp, AuthV4.PlayerInfo) -> Unit,
    private val playerInfo: AuthV4.PlayerInfo
) : (SelectIdp) -> Unit {
    override fun invoke(it: SelectIdp) {
        callback(AuthV4Network.toResultAPI(it.response), it, playerInfo)
    }
}
