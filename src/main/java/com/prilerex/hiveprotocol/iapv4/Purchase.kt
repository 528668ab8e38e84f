package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * pre-purchase, purchase and post-purchase. A purchase log the server did not take is sent again
 * later as it was (IAPV4LogSender), so the URL and body it went out with stay readable.
 */
class Purchase : IapV4() {
    lateinit var response: IapV4Response
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.purchase
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IapV4Response(coreResponse)
    }

    val requestUrl: String get() = coreRequest.url

    val requestBody: String get() = jsonBody.toString()
}
