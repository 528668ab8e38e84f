/*
 * Sends the news open-banner request to its URL. The reply is kept in a private response that
 * carries only the base result code and message, with no content fields parsed.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class NewsLogOpenBanner : PromotionV2() {

    private lateinit var response: NewsLogOpenBannerResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.newsLogOpenBanner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NewsLogOpenBannerResponse(coreResponse)
    }

    class NewsLogOpenBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
