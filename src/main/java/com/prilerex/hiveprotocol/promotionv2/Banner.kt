/*
 * Builds the banner promotion request and reads its reply. The constructor adds two type keys to
 * the shared JSON body. toCoreRequest sets the banner URL before the base class serializes the
 * body. toResponse wraps the reply in BannerResponse.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Banner : PromotionV2() {
    lateinit var response: BannerResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_type_camp)
        jsonBody.put(HiveKeys.KEY_type_banner)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.banner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BannerResponse(coreResponse)
    }

    class BannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        private var count: Int = -1
        var bannerJsonArray: JSONArray? = null
            private set

        init {
            // This runs after the base constructor has parsed result_code, so isSuccess already
            // reflects the reply. optInt yields 0 and optJSONArray yields null when a key is
            // missing or has another type, so bannerJsonArray ends up null rather than failing.
            if (this.isSuccess()) {
                try {
                    count = contentJSONObject.optInt("count")
                    bannerJsonArray = contentJSONObject.optJSONArray("banner")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }
}
