package com.prilerex.hiveprotocol.analytics

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager

/**
 * A batch of analytics logs: the app and device fields the sender sets as parameters, and the
 * logs under "logBody". The server keeps the batch whole or not at all.
 */
class AnalyticsLog : ProtocolRequest() {

    /** Success needs the network's success and, when the body carries one, result_code 0. */
    class AnalyticsLogResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        val resultCode: Int = contentJSONObject.optInt("result_code", 0)

        override fun isSuccess(): Boolean = super.isSuccess() && resultCode == 0
    }

    lateinit var response: AnalyticsLogResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Analytics.log
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AnalyticsLogResponse(coreResponse)
    }
}
