package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * The base of the older (v1) login-centre requests: plain JSON posts; each subclass sets its URL.
 * A v1 account is a "vid" (of a vid_type: guest or account) with its session key.
 */
open class LoginCenter : ProtocolRequest() {

    /** As the activeuser ones, these answer their outcome in "errno" (0 is success) and "error". */
    open class LoginCenterResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /** -1 when the network failed or the body carried no errno. */
        val errno: Int = if (result.isSuccess()) contentJSONObject.optInt("errno", -1) else -1

        val error: String = if (result.isSuccess()) contentJSONObject.optString("error") else result.message ?: ""

        override fun isSuccess(): Boolean = result.isSuccess() && errno == 0

        override fun toString(): String = "${super.toString()} errno=$errno error=$error"
    }

    /** The account a login answers: vid, vid_type, sessionkey, and the member uid when linked. */
    open class LoginCenterAccountResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        val vid: String = if (isSuccess()) contentJSONObject.optString("vid") else ""
        val vidType: String = if (isSuccess()) contentJSONObject.optString("vid_type") else ""
        val sessionKey: String = if (isSuccess()) contentJSONObject.optString("sessionkey") else ""
        val uid: String = if (isSuccess()) contentJSONObject.optString("uid") else ""
    }
}
