/*
 * Checks a GetBlockedCountry reply, parses its maintenance array on success through
 * AuthV4Network.getMaintenanceInfoList, and calls the callback with the result, the request and
 * that list.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProvisionGetBlockedCountryHandler(private val callback: (result: ResultAPI, reqGetBlockedCountry: GetBlockedCountry,
                                       maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit): (GetBlockedCountry) -> Unit {
    override fun invoke(reqGetBlockedCountry: GetBlockedCountry) {
        var apiResult = AuthV4Network.toResultAPI(reqGetBlockedCountry.response)

        var maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo> = ArrayList()
        // Maintenance data is parsed only when the reply already counts as a success; a failed
        // reply reaches the callback unchanged with an empty list, as does a successful reply
        // without the array.
        if (apiResult.isSuccess) {
            try {
                val maintenanceInfoJSONArray = reqGetBlockedCountry.response.maintenanceInfoJSONArray
                if (maintenanceInfoJSONArray != null) {
                    maintenanceInfoList = AuthV4Network.getMaintenanceInfoList(reqGetBlockedCountry.response, maintenanceInfoJSONArray)
                }
            } catch (e: Exception) {
                val strMessage = "ResponseProvisionGetBlockedCountry Exception: " + e + ", \n" +reqGetBlockedCountry.response
                LoggerImpl.w(strMessage)
                // If parsing throws, the success result is replaced by an invalid-response-data
                // failure whose message includes the exception and the raw response; the list
                // stays empty.
                apiResult = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild GetBlockedCountry data: $strMessage"
                )
            }
        }

        callback(apiResult, reqGetBlockedCountry, maintenanceInfoList)
    }
}
