/*
 * Calls the addressBookSync endpoint through the friend-API base; toCoreRequest sets the URL
 * before super builds the request, and toResponse stores the wrapped reply after super has seen
 * it.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.SocialApi.SocialApiResponse

class AddressBookSync : SocialFriendApi() {
    lateinit var response: AddressBookSyncResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.addressBookSync
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddressBookSyncResponse(coreResponse)
    }

    class AddressBookSyncResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
