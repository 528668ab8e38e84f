/*
 * Checks a GetAgreement reply and, on success, pulls its maintenance notices out through
 * AuthV4Network.getMaintenanceInfoList. It then calls the callback with the result, the request
 * and the list. The list stays empty when the reply fails or has no maintenance array.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProvisionGetAgreementHandler(private val callback: (result: ResultAPI, reqGetAgreement: GetAgreement, maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit): (GetAgreement) -> Unit {
    override fun invoke(reqGetAgreement: GetAgreement) {
        var apiResult = AuthV4Network.toResultAPI(reqGetAgreement.response)

        var maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo> = arrayListOf()
        if (apiResult.isSuccess) {
            try {
                val maintenanceInfoJSONArray = reqGetAgreement.response.maintenanceInfoJSONArray
                if (maintenanceInfoJSONArray != null) {
                    maintenanceInfoList = AuthV4Network.getMaintenanceInfoList(reqGetAgreement.response, maintenanceInfoJSONArray)
                }
            } catch (e: Exception) {
                val strMessage = "[AuthV4Network] getAgreement response Exception: " + e + ", \n" +reqGetAgreement.response
                LoggerImpl.w(strMessage)
                // A parsing exception turns the success result into an invalid-response-data
                // failure while the list stays empty, so callers get a failure and no partial
                // list.
                apiResult = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild GetAgreement data: $strMessage"
                )
            }
        }

        callback(apiResult, reqGetAgreement, maintenanceInfoList)
    }
}
