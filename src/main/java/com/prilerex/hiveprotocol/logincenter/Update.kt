/*
 * Posts the guest-to-member update to its login-centre path and reads the account back: vid,
 * vid_type, sessionkey and uid are blank unless the transport succeeded and errno is 0.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Turns the guest account into the member's account (update_vid). */
class Update : LoginCenter() {
    lateinit var response: UpdateResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.update
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateResponse(coreResponse)
    }

    class UpdateResponse(coreResponse: Response) : LoginCenterAccountResponse(coreResponse)
}
