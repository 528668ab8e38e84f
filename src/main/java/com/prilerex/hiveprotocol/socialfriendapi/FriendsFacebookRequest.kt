/*
 * Calls the friendsFacebookRequest endpoint: the URL is set on coreRequest before the base builds
 * the request, and the reply, after super has handled it, is kept as a plain SocialApiResponse
 * with no extra fields.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.SocialApi.SocialApiResponse

class FriendsFacebookRequest : SocialFriendApi() {
    lateinit var response: FriendsFacebookRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsFacebookRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsFacebookRequestResponse(coreResponse)
    }

    class FriendsFacebookRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
