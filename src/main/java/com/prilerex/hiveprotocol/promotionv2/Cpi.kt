/*
 * Sends the promotion cpi request. Unlike the other requests here, it calls putCI on the top-level
 * body as well as on the user object, and its response counts a result code of 0 as success
 * instead of 200.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager

class Cpi : PromotionV2() {

    lateinit var response: CpiResponse
        private set

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.url = UrlManager.PromotionV2.cpi
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CpiResponse(coreResponse)
    }

    class CpiResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        override fun isSuccess(): Boolean {
            return resultCode == 0
        }
    }
}
