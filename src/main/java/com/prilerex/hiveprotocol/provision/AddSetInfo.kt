/*
 * Points a provision request at UrlManager.Provision.addSetInfo and keeps the answer as an
 * AddSetInfoResponse after toResponse runs.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Reports the device, download and agreement state after a sign-in. */
class AddSetInfo : Provision() {
    /**
     * Stays uninitialized until toResponse runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: AddSetInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addSetInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddSetInfoResponse(coreResponse)
    }

    /**
     * Success needs result_code in 0..999; a missing code becomes -9999 and fails.
     */
    class AddSetInfoResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
