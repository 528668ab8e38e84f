package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

object ProvisionIntegrationCallback :
    ((ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
    override fun invoke(
        result: ResultAPI,
        integration: Integration,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
    ) {
        // Set on both paths, so the agreement step counts as executed even after a failed request.
        // Set before the IdP list is asked for: an IdP answer that came first would otherwise find
        // the step not done, and setup would never finish.
        AuthV4Impl.isExecutedAgreement = true
        if (result.isSuccess) {
            // A blank did leaves the stored DID unchanged.
            if (integration.response.did.isNotBlank()) {
                Property.INSTANCE.setValue(AuthV4Keys.DID, integration.response.did)
            }
            AuthV4Verifier.saveCheckDownloadResult(false)
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
            // One write flushes the DID, the download check result and the sent flag together.
            Property.INSTANCE.writeProperties()

            AuthV4Impl.requestPromotionDownloadInfo()
            AuthV4Impl.processProvisionIntegrationMaintenance(
                integration.response,
                maintenanceInfoList
            )
        } else {
            // On failure the flow falls back to requestGetIDPList and skips the promotion and
            // maintenance steps.
            AuthV4Impl.requestGetIDPList()
        }
    }
}
