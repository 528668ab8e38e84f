/*
 * Fetches the friendsReceiveList list; the URL goes on coreRequest before super builds the
 * request, and response, a FriendListResponse set after super sees the reply, gives the friends
 * array or null on failure.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsReceiveList : SocialFriendApi() {
    lateinit var response: FriendsReceiveListResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsReceiveList
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsReceiveListResponse(coreResponse)
    }

    class FriendsReceiveListResponse(coreResponse: Response) : FriendListResponse(coreResponse)
}
