/*
 * Reports concurrent-user play time to the analytics server as one protocol request, built from
 * the app configuration and the signed-in account. concurrent fills the identity parameters, puts
 * the play time straight into the JSON body, and then calls one of the callback's two methods with
 * the response content as a string. It is separate from the queued game logs: nothing here is
 * saved, retried or limited.
 */
package com.galvivo.analytics

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.analytics.Concurrent

/** Requests of analytics that are not queued logs. */
object AnalyticsNetwork {

    /**
     * Both methods receive the response's JSON content as text, so onFail can carry the server's
     * error body for the caller to read.
     */
    interface NetworkCallBack {
        fun onSuccess(callBackData: String?)
        fun onFail(callBackData: String?)
    }

    /** Reports the signed-in player's play time (s) to the concurrent-user count. */
    fun concurrent(playTime: Long, callBack: NetworkCallBack) {
        val account = HiveLifecycle.account
        val request = Protocol<Concurrent>()
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        request.setParam(HiveKeys.KEY_server_id, Configuration.serverId)
        request.setParam(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
        request.setParam(HiveKeys.KEY_did, account.did)
        request.setParam(HiveKeys.KEY_vid, account.vid)
        request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        // HiveKeys names no play-time field.
        request.protocolRequest.jsonBody.put("play_time", playTime)
        // The lambda gets the finished request object. Its response decides which callback method
        // runs, and only one runs per request.
        request.request { answered ->
            val response = answered.response
            LoggerImpl.dL("HIVE", "[Analytics] concurrent: $response")
            val body = response.contentJSONObject.toString()
            if (response.isSuccess()) callBack.onSuccess(body) else callBack.onFail(body)
        }
    }
}
