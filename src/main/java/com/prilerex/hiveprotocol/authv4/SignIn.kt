package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** Guest sign-in: a new or the device's guest player; its token comes in the Authorization header. */
class SignIn : AuthV4() {
    lateinit var response: SignInResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signIn
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInResponse(coreResponse)
    }

    class SignInResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** {player_id} of the signed-in player. */
        val data: JSONObject? = if (isSuccess()) contentJSONObject.optJSONObject("data") else null
    }
}
