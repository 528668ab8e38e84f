/*
 * Passes the converted result of a finished GetPolicy request, with the request, to the caller's
 * callback.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.galvivo.ResultAPI

internal class AuthV4NetworkGetPolicyCallback(private val callback: (ResultAPI, GetPolicy) -> Unit) : (GetPolicy) -> Unit {

    override fun invoke(it: GetPolicy) {
        callback(AuthV4Network.toResultAPI(it.response), it)
    }
}
