package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Signs in the account picked in the login centre (or the stored one). */
class Login : LoginCenter() {
    lateinit var response: LoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.login
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }

    class LoginResponse(coreResponse: Response) : LoginCenterAccountResponse(coreResponse)
}
