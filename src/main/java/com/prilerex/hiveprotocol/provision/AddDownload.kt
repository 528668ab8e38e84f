/*
 * Points a provision request at UrlManager.Provision.addDownload and keeps the answer as a plain
 * ProvisionResponse subclass once toResponse runs.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Reports the first start of this app version on the device. */
class AddDownload : Provision() {
    lateinit var response: AddDownloadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddDownloadResponse(coreResponse)
    }

    /**
     * Inherits maintenanceInfoJSONArray, which is set only when the answer succeeds and holds a
     * "maintenance" array.
     */
    class AddDownloadResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
