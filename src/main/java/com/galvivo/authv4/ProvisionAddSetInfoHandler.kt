/*
 * Converts an AddSetInfo reply into a ResultAPI and passes it to the callback along with the
 * request, which still holds its response.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.galvivo.ResultAPI

internal class ProvisionAddSetInfoHandler(private val callback: (result: ResultAPI, reqAddSetInfo: AddSetInfo) -> Unit): (AddSetInfo) -> Unit {
    override fun invoke(reqAddSetInfo: AddSetInfo) {
        val apiResult = AuthV4Network.toResultAPI(reqAddSetInfo.response)
        callback(apiResult, reqAddSetInfo)
    }
}
