package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** The consent the server holds for the player, for installs that have none stored yet. */
class AgreementInfo : PushV4() {
    lateinit var response: AgreementInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.agreementInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementInfoResponse(coreResponse)
    }

    class AgreementInfoResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        /** 1 agreed, 0 not; -1 when the answer holds no `agreement` object. */
        val agreementNotice: Int = contentJSONObject.optJSONObject("agreement")?.optInt("notice", -1) ?: -1
        val agreementNight: Int = contentJSONObject.optJSONObject("agreement")?.optInt("night", -1) ?: -1
    }
}
