package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * The push server's requests: parameters go top-level into the JSON body (Protocol.setParam); the
 * answer carries `result_code` (200 is success) and `result_message`.
 */
open class PushV4 : ProtocolRequest() {

    open class PushV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /** -1 when the network failed or the body carried no result_code. */
        var resultCode: Int = if (result.isSuccess()) contentJSONObject.optInt("result_code", -1) else -1
            protected set
        var resultMessage: String = contentJSONObject.optString("result_message")
            protected set

        override fun isSuccess(): Boolean = result.isSuccess() && resultCode == 200
    }
}
