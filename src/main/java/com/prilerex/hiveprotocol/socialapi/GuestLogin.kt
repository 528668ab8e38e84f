/*
 * Points a social request at UrlManager.SocialApi.guestLogin and keeps the whole answer body as a
 * JSON object in GuestLoginResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GuestLogin : SocialApi() {
    lateinit var response: GuestLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    /**
     * jsonResponseData is reparsed from the body's text, so edits to it leave contentJSONObject
     * untouched; any result_code other than 0 gives an empty object.
     */
    class GuestLoginResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /** The whole answer; it holds the guest session under SocialKeys.PEPPERMINT_GUEST. */
        val jsonResponseData: JSONObject = if (isSuccess()) JSONObject(contentJSONObject.toString()) else JSONObject()
    }
}
