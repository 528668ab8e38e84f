/*
 * Handles the blocked-country provision response and picks the next setup step. On success with
 * maintenance entries, it posts a maintenance runnable starting at index 0 to the main looper. In
 * every other case, including a failed request, it goes straight to the agreement request, so a
 * failure here never stops setup.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object ProvisionBlockedCountryCallback :
    ((ResultAPI, GetBlockedCountry, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
    override fun invoke(
        result: ResultAPI,
        getBlockedCountry: GetBlockedCountry,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
    ) {
        if (result.isSuccess) {
            LoggerImpl.iL(
                AuthV4.TAG,
                "[Response ProvisionBlockedCountry] " + getBlockedCountry.response
            )
            LoggerImpl.iR(AuthV4.TAG, "[Response ProvisionBlockedCountry] ")
            // The blocked-country response itself is only logged, and only a non-empty maintenance
            // list changes the path taken.
            if (maintenanceInfoList.isNotEmpty()) {
                AuthV4Impl.mainLooperHandler.post(
                    AuthV4Impl.createMaintenanceRunnable(
                        0,
                        maintenanceInfoList,
                        BlockedCountryMaintenanceCallback()
                    )
                )
            } else {
                AuthV4Impl.requestProvisionGetAgreement()
            }
        } else {
            LoggerImpl.wL(
                AuthV4.TAG,
                "[requestProvisionGetAgreement] request failed : " + getBlockedCountry.response
            )
            LoggerImpl.wR(AuthV4.TAG, "[requestProvisionGetAgreement] request failed")

            AuthV4Impl.requestProvisionGetAgreement()
        }
    }
}
