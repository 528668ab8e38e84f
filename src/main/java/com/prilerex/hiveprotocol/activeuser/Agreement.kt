package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Reports the terms the user agreed to; only the outcome is read from the answer. */
class Agreement : ActiveUser() {

    class AgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)

    lateinit var response: AgreementResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.agreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementResponse(coreResponse)
    }
}
