package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Logs a remote push the player opened: the fields of the push's "open" data. */
class Opens : PushV4() {
    lateinit var response: PushV4Response
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.opens
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PushV4Response(coreResponse)
    }
}
