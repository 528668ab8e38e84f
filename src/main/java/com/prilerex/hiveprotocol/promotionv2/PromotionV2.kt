/*
 * Base for every promotion request in this package. Subclasses set the URL and add body keys, then
 * call toCoreRequest here, which passes a user object through putCI, serializes the body and hands
 * off to ProtocolRequest. Replies are parsed by PromotionV2Response.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONObject

open class PromotionV2 : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        // If user exists but is not a JSON object, optJSONObject returns null and the value is
        // left as it is. If user is absent, a new object is created.
        if (jsonBody.has(HiveKeys.KEY_user.value)) {
            val userObject: JSONObject? = jsonBody.optJSONObject(HiveKeys.KEY_user.value)
            if (userObject != null) {
                userObject.putCI()
                jsonBody.put(HiveKeys.KEY_user, userObject)
            }
        } else {
            jsonBody.put(HiveKeys.KEY_user, JSONObject().apply { putCI() })
        }

        // The body is serialized only here, after subclasses have added their keys, such as Cpi's
        // putCI.
        coreRequest.body = jsonBody.toString().toByteArray()

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class PromotionV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        var resultMessage: String = ""

        init {
            try {
                // result_code is read only when the transport reported success. If it is missing,
                // getInt throws and the catch keeps the code at -1, so isSuccess, which needs 200,
                // is false.
                if (coreResponse.isSuccess()) {
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessage = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean {
            return resultCode == 200
        }
    }
}
