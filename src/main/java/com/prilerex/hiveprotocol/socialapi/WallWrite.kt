/*
 * Calls the wallWrite endpoint: the URL is set on coreRequest before the base class builds the
 * request, and the reply is kept in response, with no fields of its own, after super.toResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class WallWrite : SocialApi() {
    lateinit var response: WallWriteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.wallWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = WallWriteResponse(coreResponse)
    }

    class WallWriteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
