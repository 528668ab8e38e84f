/*
 * Calls the messageNotiCount endpoint and reads a count from the reply; the URL is set before
 * super builds the request, and response exists only after toResponse.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.SocialApi.SocialApiResponse

class MessageNotiCount : SocialFriendApi() {
    lateinit var response: MessageNotiCountResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageNotiCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageNotiCountResponse(coreResponse)
    }

    class MessageNotiCountResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Both a failed reply and a missing count key give 0, as optInt falls back to 0; unlike
         * AddressBookSyncCount there is no null case.
         */
        private val messageCount: Int = if (isSuccess()) contentJSONObject.optInt(HiveKeys.KEY_count.value) else 0

        /** Unread messages; 0 when the request failed. */
        fun getMessageCount(): Int = messageCount
    }
}
