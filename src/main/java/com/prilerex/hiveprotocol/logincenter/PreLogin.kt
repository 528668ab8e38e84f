package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Opens a login: the login-centre page to show. */
class PreLogin : LoginCenter() {
    lateinit var response: PreLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.preLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PreLoginResponse(coreResponse)
    }

    class PreLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        /** The login-centre page where the user picks an account; blank when none. */
        val url: String = if (isSuccess()) contentJSONObject.optString("url") else ""
    }
}
