/*
 * Points a promotion request at UrlManager.PromotionV2.uaUser and, once the answer arrives, parses
 * it into a UaUserResponse that holds the invite message, link and qrcode text.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** The player's invitation (user acquisition) data: the message and link to share. */
class UaUser : PromotionV2() {

    lateinit var response: UaUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.uaUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UaUserResponse(coreResponse)
    }

    class UaUserResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /** All "" unless result_code is 200. */
        var inviteMessage: String = ""
            private set
        var inviteLink: String = ""
            private set
        var qrcode: String = ""
            private set

        /**
         * This block must stay below the three initializers: Kotlin runs them in declaration
         * order, so any initializer placed after it would reset the parsed values to "".
         */
        init {
            if (this.isSuccess()) {
                try {
                    inviteMessage = contentJSONObject.optString("invite_message")
                    inviteLink = contentJSONObject.optString("invite_link")
                    qrcode = contentJSONObject.optString("qrcode")
                } catch (e: Exception) {
                    // On a throw, fields read before it keep their values, and the code and
                    // message become -1 and the exception text.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }
}
