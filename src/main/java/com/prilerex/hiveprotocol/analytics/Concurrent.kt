/*
 * Sends the concurrent-user beat to its analytics path and reads the answer with the analytics
 * log's response: success needs a successful transport and a result_code of 0, and a missing
 * result_code also counts as 0.
 */
package com.prilerex.hiveprotocol.analytics

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.UrlManager

/** The concurrent-user beat: the play time so far of the signed-in player. */
class Concurrent : ProtocolRequest() {

    lateinit var response: AnalyticsLog.AnalyticsLogResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Analytics.concurrent
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AnalyticsLog.AnalyticsLogResponse(coreResponse)
    }
}
