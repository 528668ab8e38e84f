/*
 * Calls the friendsRejectRequest endpoint; the URL is set before super builds the request, and the
 * reply is stored, after super, as a SocialApiResponse that adds no fields, so only its base
 * result is read.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.SocialApi.SocialApiResponse

class FriendsRejectRequest : SocialFriendApi() {
    lateinit var response: FriendsRejectRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRejectRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsRejectRequestResponse(coreResponse)
    }

    class FriendsRejectRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
