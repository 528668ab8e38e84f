/*
 * Requests the friendsOutGameEx list; toCoreRequest sets the URL before the base builds the
 * request, and toResponse stores a FriendListResponse after super, giving the friends array or
 * null when the request failed.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsOutGameEx : SocialFriendApi() {
    lateinit var response: FriendsOutGameExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsOutGameEx
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsOutGameExResponse(coreResponse)
    }

    class FriendsOutGameExResponse(coreResponse: Response) : FriendListResponse(coreResponse)
}
