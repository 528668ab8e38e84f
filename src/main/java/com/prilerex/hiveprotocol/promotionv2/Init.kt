/*
 * Sends the promotion init request with a deeplink key added to the body at construction. The
 * reply is parsed into InitResponse, which exposes a count and two optional JSON arrays.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Init : PromotionV2() {
    lateinit var response: InitResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_deeplink)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.init
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }

    class InitResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        var count: Int = -1
            private set

        var webViewInfoJsonArray: JSONArray? = null
            private set

        var imageListArray: JSONArray? = null
            private set

        init {
            if (this.isSuccess()) {
                try {
                    // getInt throws when count is missing or not a number. Because it runs first,
                    // count stays -1, both arrays stay null, and the catch sets resultCode to -1,
                    // so isSuccess is false afterwards. For example, content {"webview":[]} with
                    // no count leaves webViewInfoJsonArray null.
                    count = contentJSONObject.getInt("count")
                    webViewInfoJsonArray = contentJSONObject.optJSONArray("webview")
                    imageListArray = contentJSONObject.optJSONArray("banner_image_list")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }
}
