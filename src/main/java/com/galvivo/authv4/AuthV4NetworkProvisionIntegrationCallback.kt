/*
 * Reads maintenance entries from a finished Provision Integration response and passes them, with
 * the result and request, to the caller's callback. An empty list goes out when the result failed
 * or the response carries no maintenance array.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthV4NetworkProvisionIntegrationCallback(private val callback: (ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) : (Integration) -> Unit {

    override fun invoke(it: Integration) {
        var result = AuthV4Network.toResultAPI(it.response)
        var maintenanceInfoList = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
        if (result.isSuccess) {
            try {
                it.response.maintenanceInfoJSONArray?.let { jsonArray ->
                    maintenanceInfoList = AuthV4Network.getMaintenanceInfoList(it.response, jsonArray)
                }
            } catch (e: Exception) {
                // If building the list throws, the list stays empty and the result becomes an
                // invalid-data failure, logged with the full response.
                val msg = "[AuthV4Network] getAgreement response Exception: ${e}, \n${it.response}"
                LoggerImpl.w(msg)
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild GetAgreement data: $msg")
            }
        }

        callback(result, it, maintenanceInfoList)
    }
}
