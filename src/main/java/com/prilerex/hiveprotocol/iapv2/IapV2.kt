package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/** Base of the older purchase (IAP v2) requests; as IapV4, every body carries its own "api". */
open class IapV2 : ProtocolRequest() {

    /** iapV2Result is the body's "result" (0 success); -1, the default, means no readable answer. */
    open class IapV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var iapV2Result: Int = -1
        var iapV2ResultMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess()) {
                    iapV2Result = contentJSONObject.getInt("result")
                    iapV2ResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV2Result = -1
                iapV2ResultMsg = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean = result.isSuccess() && iapV2Result == 0
    }
}
