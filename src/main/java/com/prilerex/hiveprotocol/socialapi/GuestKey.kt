/*
 * Points a social request at UrlManager.SocialApi.guestKey and keeps the answer as a
 * GuestKeyResponse with only the base result fields.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GuestKey : SocialApi() {
    /**
     * Set by toResponse; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var response: GuestKeyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestKey
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestKeyResponse(coreResponse)
    }

    class GuestKeyResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
