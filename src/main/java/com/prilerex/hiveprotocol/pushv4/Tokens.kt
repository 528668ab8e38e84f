package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * Registers the device's push token with the player's identifier and consent (`agreement.notice`,
 * `agreement.night`); `log.msg` says why (login, logout, resume, getPush, setPush, agreement).
 */
class Tokens : PushV4() {
    lateinit var response: TokensResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.tokens
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TokensResponse(coreResponse)
    }

    class TokensResponse(coreResponse: Response) : PushV4Response(coreResponse)
}
