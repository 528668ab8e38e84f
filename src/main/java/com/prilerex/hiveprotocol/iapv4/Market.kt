/*
 * Sends an IAP v4 market request to its path; success needs a transport success and a body result
 * of 0, and -1 means nothing readable came back.
 */
package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Market : IapV4() {
    lateinit var response: IapV4Response
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.market
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IapV4Response(coreResponse)
    }
}
