/*
 * Points a social request at UrlManager.SocialApi.userMeEx and keeps the answer as a
 * UserMeExResponse with only resultCode and errorMsg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMeEx : SocialApi() {
    lateinit var response: UserMeExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeEx
        return super.toCoreRequest()
    }

    /**
     * The super call reaches SocialApi's empty toResponse and does nothing; only the next line
     * records the answer.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeExResponse(coreResponse)
    }

    class UserMeExResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
