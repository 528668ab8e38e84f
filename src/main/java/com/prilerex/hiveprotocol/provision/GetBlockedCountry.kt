/*
 * Points a provision request at UrlManager.Provision.getBlockedCountry; the answer becomes a
 * GetBlockedCountryResponse whose notices come from the inherited maintenanceInfoJSONArray.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Asks whether the game is closed in the user's country (answered as maintenance notices). */
class GetBlockedCountry : Provision() {
    lateinit var response: GetBlockedCountryResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getBlockedCountry
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetBlockedCountryResponse(coreResponse)
    }

    /**
     * maintenanceInfoJSONArray is null when the answer fails, when "maintenance" is absent, or
     * when it is not an array.
     */
    class GetBlockedCountryResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
