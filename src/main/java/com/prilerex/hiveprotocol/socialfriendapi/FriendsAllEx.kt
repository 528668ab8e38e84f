/*
 * Requests the friendsAllEx list, setting that URL before the base class builds the request; the
 * reply, once super has seen it, becomes a FriendListResponse whose friends array is null on
 * failure.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class FriendsAllEx : SocialFriendApi() {
    lateinit var response: FriendsAllExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsAllEx
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsAllExResponse(coreResponse)
    }

    class FriendsAllExResponse(coreResponse: Response) : FriendListResponse(coreResponse)
}
