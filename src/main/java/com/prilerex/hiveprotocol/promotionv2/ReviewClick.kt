package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Logs which review popup button the player pressed (`promotion.type_button`: ok, no, next). */
class ReviewClick : PromotionV2() {

    lateinit var response: ReviewClickResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.reviewClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewClickResponse(coreResponse)
    }

    /** Carries only the base result code and message. */
    class ReviewClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
