/*
 * Ends the session through the login-centre logout path; the answer adds nothing to the base, so
 * success is errno 0, and a failed transport gives errno -1 with the transport's message as error.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Ends the session of the signed-in account. */
class Logout : LoginCenter() {
    lateinit var response: LogoutResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.logout
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LogoutResponse(coreResponse)
    }

    class LogoutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)
}
