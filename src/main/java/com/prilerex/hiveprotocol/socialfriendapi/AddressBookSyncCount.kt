/*
 * Asks the addressBookSyncCount endpoint about the device's address book and exposes the two
 * answers as nullable fields; the URL is set before super builds the request, and response is
 * filled only in toResponse.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.SocialApi.SocialApiResponse

class AddressBookSyncCount : SocialFriendApi() {
    lateinit var response: AddressBookSyncCountResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.addressBookSyncCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddressBookSyncCountResponse(coreResponse)
    }

    /**
     * Each field checks has() first, so a missing key gives null rather than optBoolean's false or
     * optInt's 0: {"count":0} gives syncCount 0, while {} gives null.
     */
    class AddressBookSyncCountResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /** Whether the server holds this device's phone number; null when not answered. */
        val isMdn: Boolean? = if (isSuccess() && contentJSONObject.has(HiveKeys.KEY_is_exist_mdn.value)) contentJSONObject.optBoolean(HiveKeys.KEY_is_exist_mdn.value) else null

        /** Address-book entries the server holds; null when not answered. */
        val syncCount: Int? = if (isSuccess() && contentJSONObject.has(HiveKeys.KEY_count.value)) contentJSONObject.optInt(HiveKeys.KEY_count.value) else null
    }
}
