/*
 * Points a social request at UrlManager.SocialApi.guestGenerate; the answer becomes a
 * GuestGenerateResponse with only resultCode and errorMsg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GuestGenerate : SocialApi() {
    lateinit var response: GuestGenerateResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestGenerate
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestGenerateResponse(coreResponse)
    }

    /**
     * Succeeds only for result_code 0; a missing code makes getInt throw, which leaves resultCode
     * at -1.
     */
    class GuestGenerateResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
