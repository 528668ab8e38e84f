/*
 * Calls the messageWrite endpoint: toCoreRequest sets the URL before the base class builds the
 * request, and toResponse stores the reply as a SocialApiResponse without fields of its own once
 * super has handled it.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.SocialApi.SocialApiResponse

class MessageWrite : SocialFriendApi() {
    lateinit var response: MessageWriteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageWriteResponse(coreResponse)
    }

    class MessageWriteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
