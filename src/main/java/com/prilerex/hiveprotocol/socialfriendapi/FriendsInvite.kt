/*
 * Loads the friendsInvite list through the friend-API base: the URL is set before
 * super.toCoreRequest, and response, readable only after toResponse, exposes the friends array or
 * null on failure.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsInvite : SocialFriendApi() {
    lateinit var response: FriendsInviteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInvite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsInviteResponse(coreResponse)
    }

    class FriendsInviteResponse(coreResponse: Response) : FriendListResponse(coreResponse)
}
