/*
 * Requests the review promotion and parses the reply into ReviewResponse. The response holds a
 * state number and, only when state is 1, a URL plus five label strings.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Review : PromotionV2() {
    lateinit var response: ReviewResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewResponse(coreResponse)
    }

    class ReviewResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * Each of these serves as the JSON key and as the fallback text of its label.
         */
        val keyOk = "ok"
        val keyNo = "no"
        val keyNext = "next"

        var state: Int = -1
            private set

        var url: String = ""
            private set

        var labelTitle: String = ""
            private set

        var labelMsg: String = ""
            private set

        var labelOk: String = ""
            private set

        var labelNo: String = ""
            private set

        var labelNext: String = ""
            private set

        init {
            if (this.isSuccess()) {
                try {
                    // optInt gives 0 for a missing or non-numeric state. Any reply without state 1
                    // therefore leaves url and every label as empty strings; state 2, for example,
                    // yields url "".
                    state = contentJSONObject.optInt("state")

                    if (state == 1) {
                        url = contentJSONObject.optString("url")

                        val labelObject = contentJSONObject.optJSONObject("label")
                        // With state 1 but no label object, the labels stay empty. With one, title
                        // and msg default to empty while ok, no and next default to their own
                        // keys, so {"ok":"Sure"} gives labelOk "Sure", labelNo "no" and labelNext
                        // "next".
                        if (labelObject != null) {
                            labelTitle = labelObject.optString("title")
                            labelMsg = labelObject.optString("msg")
                            labelOk = labelObject.optString(keyOk, keyOk)
                            labelNo = labelObject.optString(keyNo, keyNo)
                            labelNext = labelObject.optString(keyNext, keyNext)
                        }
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
