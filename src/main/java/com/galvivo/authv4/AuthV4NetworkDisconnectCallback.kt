/*
 * Passes the converted result of a finished Disconnect request, together with the request,
 * straight to the caller's callback.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Disconnect
import com.galvivo.ResultAPI

internal class AuthV4NetworkDisconnectCallback(private val callback: (ResultAPI, Disconnect) -> Unit) : (Disconnect) -> Unit {

    override fun invoke(it: Disconnect) {
        callback(AuthV4Network.toResultAPI(it.response), it)
    }
}
