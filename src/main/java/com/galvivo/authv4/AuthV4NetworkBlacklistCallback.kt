/*
 * Adapts a finished Blacklist request to the caller's callback, passing the converted result, the
 * request itself and maintenance data parsed from its response.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Blacklist
import com.galvivo.ResultAPI
import com.galvivo.AuthV4

internal class AuthV4NetworkBlacklistCallback(private val callback: (ResultAPI, Blacklist, AuthV4.AuthV4MaintenanceInfo?) -> Unit) : (Blacklist) -> Unit {

    override fun invoke(it: Blacklist) {
        val blacklistData = AuthV4Network.getBlacklistData(it.response)
        callback(AuthV4Network.toResultAPI(it.response), it, blacklistData)
    }
}
