/*
 * Points a social request at UrlManager.SocialApi.guestStatusSaveData and keeps the answer as a
 * response with only the base result code and error message.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GuestStatusSaveData : SocialApi() {
    lateinit var response: GuestStatusSaveDataResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestStatusSaveData
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestStatusSaveDataResponse(coreResponse)
    }

    /**
     * A transport failure sets errorMsg to the core response's text and leaves resultCode at -1.
     */
    class GuestStatusSaveDataResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
