/*
 * Handles the agreement provision response. On success, a non-blank review URL is stored and
 * persisted. Whatever the result, the response and the maintenance list are then passed to the
 * agreement maintenance step.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

object ProvisionGetAgreementCallback :
    (ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit {
    override fun invoke(
        result: ResultAPI,
        getAgreement: GetAgreement,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
    ) {
        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Response ProvisionGetAgreement] success.")
            if (getAgreement.response.reviewUrl.isNotBlank()) {
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, getAgreement.response.reviewUrl)
                Property.INSTANCE.writeProperties()
            }
        } else {
            LoggerImpl.w(AuthV4.TAG, "[requestProvisionGetAgreement] request failed.")
        }

        // This also runs after a failure, so a failed request still moves setup forward.
        AuthV4Impl.processAgreementMaintenance(getAgreement.response, maintenanceInfoList)
    }
}
