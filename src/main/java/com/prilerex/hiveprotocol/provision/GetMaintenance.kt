/*
 * Points a provision request at UrlManager.Provision.getMaintenance and keeps the answer as a
 * GetMaintenanceResponse once toResponse runs.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** The maintenance notices in force for this game and server. */
class GetMaintenance : Provision() {
    lateinit var response: GetMaintenanceResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getMaintenance
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetMaintenanceResponse(coreResponse)
    }

    /**
     * ProvisionResponse reads the notices into maintenanceInfoJSONArray only after isSuccess
     * holds, for example when result_code is 0 and a maintenance array is present.
     */
    class GetMaintenanceResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
