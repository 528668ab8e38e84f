/*
 * Gets the friendsInGame list: toCoreRequest points coreRequest at that URL before super builds
 * it, and toResponse wraps the reply as a FriendListResponse, whose friends array is null unless
 * the request succeeded.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsInGame : SocialFriendApi() {
    lateinit var response: FriendsInGameResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInGame
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsInGameResponse(coreResponse)
    }

    class FriendsInGameResponse(coreResponse: Response) : FriendListResponse(coreResponse)
}
