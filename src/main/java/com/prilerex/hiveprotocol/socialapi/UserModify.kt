/*
 * Points a social request at UrlManager.SocialApi.userModify and keeps the answer as a
 * UserModifyResponse with only the base result fields.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserModify : SocialApi() {
    lateinit var response: UserModifyResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL is written to coreRequest before the base method runs and returns the request.
        coreRequest.url = UrlManager.SocialApi.userModify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserModifyResponse(coreResponse)
    }

    class UserModifyResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
