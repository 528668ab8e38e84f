/*
 * Points a profile request at UrlManager.ProfileApi.upload and, once the answer arrives, stores it
 * as an UploadResponse that is judged by the ProfileApi result code rule.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Sets the player's name and picture (by URL) from a provider's profile. */
class Upload : ProfileApi() {
    /**
     * Reading this before toResponse has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: UploadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.upload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadResponse(coreResponse)
    }

    class UploadResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)
}
