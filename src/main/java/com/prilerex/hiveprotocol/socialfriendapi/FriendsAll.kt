/*
 * Fetches the friendsAll list: the URL goes on coreRequest before super builds the request, and
 * after super handles the reply its friends array is read through FriendListResponse, null when
 * the request failed.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsAll : SocialFriendApi() {
    lateinit var response: FriendsAllResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsAll
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsAllResponse(coreResponse)
    }

    class FriendsAllResponse(coreResponse: Response) : FriendListResponse(coreResponse)
}
