package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * Base of the purchase (IAP v4) requests. Every body carries its own "api", so the subclasses only
 * differ in their path and in what they read from the answer.
 */
open class IapV4 : ProtocolRequest() {

    /**
     * iapV4Result is the body's "result": 0 is success, anything else a server-side failure; -1
     * (also the default) means no readable answer came back, so the transport's message applies.
     */
    open class IapV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var iapV4Result: Int = -1
        var iapV4ResultMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess()) {
                    iapV4Result = contentJSONObject.getInt("result")
                    iapV4ResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV4Result = -1
                iapV4ResultMsg = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean = result.isSuccess() && iapV4Result == 0
    }
}
