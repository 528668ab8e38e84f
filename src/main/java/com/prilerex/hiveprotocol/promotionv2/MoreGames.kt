/*
 * Requests the more-games promotion and parses the reply into MoreGamesResponse, which holds a URL
 * and four label strings. The body carries only the user object that the base class supplies.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class MoreGames : PromotionV2() {

    lateinit var response: MoreGamesResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGames
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesResponse(coreResponse)
    }

    class MoreGamesResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * Each of these is both the JSON key and the fallback text for its label, so a missing
         * entry shows the key itself.
         */
        val keyMore = "more"
        val keyClose = "close"
        val keyCancel = "cancel"

        var url: String = ""
            private set

        var labelMsg: String = ""
            private set

        var labelMore: String = ""
            private set

        var labelClose: String = ""
            private set

        var labelCancel: String = ""
            private set

        init {
            if (this.isSuccess()) {
                try {
                    url = contentJSONObject.optString("url")

                    val labelObject = contentJSONObject.optJSONObject("label")
                    // When label is absent or not an object, all four labels stay empty strings.
                    // When it is present, each missing entry falls back: {"more":"Play"} gives
                    // labelMore "Play", labelClose "close", labelCancel "cancel" and labelMsg
                    // "Exit?".
                    if (labelObject != null) {
                        labelMsg = labelObject.optString("msg", "Exit?")
                        labelMore = labelObject.optString(keyMore, keyMore)
                        labelClose = labelObject.optString(keyClose, keyClose)
                        labelCancel = labelObject.optString(keyCancel, keyCancel)
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }
    }
}
