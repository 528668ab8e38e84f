/*
 * Posts an unlink to the v4 disconnect path and wraps the answer in the base v4 response, so
 * success needs a transport success and a result_code within 0..999; a missing code reads as
 * -9999, which fails.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Unlinks a provider account from the signed-in player. */
class Disconnect : AuthV4() {
    lateinit var response: DisconnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.disconnect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DisconnectResponse(coreResponse)
    }

    class DisconnectResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
