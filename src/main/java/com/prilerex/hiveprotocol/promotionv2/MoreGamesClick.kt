/*
 * Sends the more-games click request. The constructor puts the button type key into the body, and
 * the reply is reduced to the base result code and message, where success means code 200.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class MoreGamesClick : PromotionV2() {

    lateinit var response: MoreGamesClickResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_type_button)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGamesClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesClickResponse(coreResponse)
    }

    class MoreGamesClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
