package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager

/**
 * Asks whether the account still has to confirm its age. "Y" sends the user to the confirmation
 * page (auth_url); "N" means nothing to do.
 */
class AdultCheck : ProtocolRequest() {
    lateinit var response: AdultCheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.adultCheck
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AdultCheckResponse(coreResponse)
    }

    /** As the activeuser ones, the outcome is in "errno" (0 is success) and "error". */
    class AdultCheckResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        val errno: Int = if (result.isSuccess()) contentJSONObject.optInt("errno", -1) else -1

        /** "Y": the page must be shown; "N": no confirmation needed. Null on failure. */
        val adultConfirmResult: String? = if (isSuccess()) contentJSONObject.optString("result").ifBlank { null } else null

        val adultConfirmResultMsg: String? = if (isSuccess()) contentJSONObject.optString("result_msg") else if (result.isSuccess()) contentJSONObject.optString("error") else result.message

        override fun isSuccess(): Boolean = result.isSuccess() && errno == 0
    }
}
