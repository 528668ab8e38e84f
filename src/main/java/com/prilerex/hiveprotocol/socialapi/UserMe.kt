/*
 * Points a social request at UrlManager.SocialApi.userMe and keeps the answer as a UserMeResponse
 * with only the base result fields.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMe : SocialApi() {
    /**
     * Stays uninitialized until toResponse runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: UserMeResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMe
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeResponse(coreResponse)
    }

    class UserMeResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
