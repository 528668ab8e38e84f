/*
 * Sends one coupon-redemption request and turns its reply into a ResultAPI. consume() checks the
 * signed-in account, builds a Consume request carrying app id, did, vid, coupon id and the stored
 * deep-link parameters, then maps the reply: a transport failure becomes NETWORK, a result_code
 * other than 0 becomes RESPONSE_FAIL, anything else success; answer() posts it.
 */
package com.galvivo.userengagement

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * Redeems a promotion coupon a deep link named for the signed-in player. The listener is called
 * once, on the main thread, with the server's answer body.
 */
class UserEngagementCoupon(private val couponId: String, private val listener: CouponListener) {

    interface CouponListener {
        fun onCouponConsume(result: ResultAPI, resultData: JSONObject?)
    }

    private class Consume : ProtocolRequest() {
        lateinit var response: ProtocolResponse

        /**
         * Points the core request at the coupon endpoint before the base class builds it.
         */
        override fun toCoreRequest(): Request {
            coreRequest.url = UrlManager.UserEngagement.coupon
            return super.toCoreRequest()
        }

        /**
         * Keeps the raw reply for the request callback, which reads it as consumed.response.
         */
        override fun toResponse(coreResponse: Response) {
            response = ProtocolResponse(coreResponse)
        }
    }

    fun consume() {
        val account = HiveLifecycle.account
        // Without a vid no request is sent; the listener hears UserEngagementNotLogined with no
        // data.
        if (account.vid.isNullOrEmpty()) {
            answer(ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "not signed in"), null)
            return
        }
        val request = Protocol { Consume() }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        request.setParam(HiveKeys.KEY_did, account.did)
        request.setParam(HiveKeys.KEY_vid, account.vid)
        request.protocolRequest.jsonBody.put("coupon_id", couponId)
        // Called with itself: adds the deep-link parameters to this request's own JSON body,
        // keeping coupon_id and any key already there.
        request.appendQueryParameters(request)
        request.request { consumed ->
            val response = consumed.response
            LoggerImpl.i("Promotion", "[UserEngagementCoupon] consume $couponId: $response")
            val body = response.contentJSONObject
            val result = when {
                response.result.isFailure() -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonUnknown, response.result.message)
                // A missing result_code reads as -1, so a reply without one counts as a failure;
                // the body is still handed over.
                body.optInt("result_code", -1) != 0 ->
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.CommonUnknown, body.optString("result_msg"))
                else -> ResultAPI()
            }
            answer(result, body)
        }
    }

    private fun answer(result: ResultAPI, data: JSONObject?) {
        Android.runOnMainThread(Runnable { listener.onCouponConsume(result, data) })
    }
}
