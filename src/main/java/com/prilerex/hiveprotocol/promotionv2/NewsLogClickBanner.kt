/*
 * Sends the news click-banner request and reads back a click tail string and a click id from a
 * successful reply.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class NewsLogClickBanner : PromotionV2() {
    lateinit var response: NewsLogClickBannerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.newsLogClickBanner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NewsLogClickBannerResponse(coreResponse)
    }

    class NewsLogClickBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        var tail: String = ""
            private set
        var id: Int = 0
            private set

        init {
            if (this.isSuccess()) {
                try {
                    // Both keys are required, because getString and getInt throw when a key is
                    // missing. Since click_tail is read first, a missing tail also leaves id at 0.
                    // The catch then sets resultCode to -1, so isSuccess reports failure even
                    // though the server sent 200.
                    tail = contentJSONObject.getString("click_tail")
                    id = contentJSONObject.getInt("click_id")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }
}
