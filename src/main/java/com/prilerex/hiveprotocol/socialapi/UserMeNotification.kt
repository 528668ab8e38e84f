/*
 * Points a social request at UrlManager.SocialApi.userMeNotification and keeps the answer as a
 * UserMeNotificationResponse that carries only the base result code and error message.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMeNotification : SocialApi() {
    lateinit var response: UserMeNotificationResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeNotification
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeNotificationResponse(coreResponse)
    }

    /**
     * A result_code other than 0 fails isSuccess, and errorMsg then holds the body's "error_msg"
     * text.
     */
    class UserMeNotificationResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
