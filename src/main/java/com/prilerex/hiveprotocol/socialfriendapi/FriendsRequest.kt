/*
 * Calls the friendsRequest endpoint: the URL goes on coreRequest ahead of super.toCoreRequest, and
 * toResponse keeps the reply as a SocialApiResponse with no fields of its own, set only after
 * super has run.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.SocialApi.SocialApiResponse

class FriendsRequest : SocialFriendApi() {
    lateinit var response: FriendsRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsRequestResponse(coreResponse)
    }

    class FriendsRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
