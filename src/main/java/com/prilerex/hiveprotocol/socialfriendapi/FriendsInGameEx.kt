/*
 * Same flow for the friendsInGameEx list: URL first, then the base class builds the request; on
 * reply, super runs before response is set to a FriendListResponse carrying the friends array, or
 * null on failure.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsInGameEx : SocialFriendApi() {
    lateinit var response: FriendsInGameExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInGameEx
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsInGameExResponse(coreResponse)
    }

    class FriendsInGameExResponse(coreResponse: Response) : FriendListResponse(coreResponse)
}
