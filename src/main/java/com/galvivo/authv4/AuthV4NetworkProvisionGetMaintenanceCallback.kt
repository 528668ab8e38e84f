/*
 * Reads maintenance entries from a finished GetMaintenance response and passes them, with the
 * result and request, to the caller's callback. An empty list goes out when the result failed or
 * the response has no maintenance array.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthV4NetworkProvisionGetMaintenanceCallback(private val callback: (ResultAPI, GetMaintenance, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) : (GetMaintenance) -> Unit {

    override fun invoke(it: GetMaintenance) {
        var result = AuthV4Network.toResultAPI(it.response)
        var maintenanceInfoList = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
        if (result.isSuccess) {
            try {
                it.response.maintenanceInfoJSONArray?.let { jsonArray ->
                    maintenanceInfoList = AuthV4Network.getMaintenanceInfoList(it.response, jsonArray)
                }
            } catch (e: Exception) {
                // If building the list throws, the list stays empty and the result is replaced
                // with an invalid-data failure.
                val msg = "ResponseProvisionMaintenance Exception: ${e}, \n${AuthV4Network.Provision}"
                LoggerImpl.w(msg)
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild Maintenance data: $msg")
            }
        }

        callback(result, it, maintenanceInfoList)
    }
}
