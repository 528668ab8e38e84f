/*
 * Sends an IAP v2 shop request to its path; the answer keeps the body's result and result_msg,
 * with -1 and an empty message when the transport failed.
 */
package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Shop : IapV2() {
    lateinit var response: IapV2Response
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV2.shop
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IapV2Response(coreResponse)
    }
}
