package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Asks whether the player or device is blocked; the block notice comes in the base fields. */
class Blacklist : AuthV4() {
    lateinit var response: BlacklistResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.blacklist
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BlacklistResponse(coreResponse)
    }

    class BlacklistResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
