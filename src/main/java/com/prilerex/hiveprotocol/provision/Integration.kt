package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Registers the device: the platform's device id (did) and the notices in force. */
class Integration : Provision() {
    lateinit var response: IntegrationResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.integration
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IntegrationResponse(coreResponse)
    }

    class IntegrationResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /** The device id the server keeps for this device; blank when it sent none. */
        val did: String = if (isSuccess()) contentJSONObject.optString("did") else ""
    }
}
