/*
 * Gets the friendsOutGame list: the URL is placed on coreRequest ahead of super.toCoreRequest, and
 * the reply is handed to super before it becomes a FriendListResponse with a friends array, null
 * on failure.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsOutGame : SocialFriendApi() {
    lateinit var response: FriendsOutGameResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsOutGame
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsOutGameResponse(coreResponse)
    }

    class FriendsOutGameResponse(coreResponse: Response) : FriendListResponse(coreResponse)
}
