package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * Base of the social server's requests (socialapi and socialfriendapi): a JSON body of the
 * Protocol params; subclasses set the url in toCoreRequest.
 */
open class SocialApi : ProtocolRequest() {
    override fun toResponse(coreResponse: Response) {
    }

    /**
     * The social server answers `{"result_code": 0, "error_msg": "", ...}`; result_code 0 is the
     * only success. A transport failure or an answer without result_code leaves resultCode at -1.
     */
    open class SocialApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        var errorMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess()) {
                    resultCode = contentJSONObject.getInt("result_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                } else {
                    errorMsg = coreResponse.toString()
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                errorMsg = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean = resultCode == 0
    }
}
