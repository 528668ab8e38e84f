package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import org.json.JSONArray

/** Sign-in with a provider account: the player it is linked to (a new one if none). */
class SignInIdp : AuthV4() {
    lateinit var response: SignInIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInIdpResponse(coreResponse)
    }

    class SignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** {player_id, idp_user_id, idp_id} of the signed-in player. */
        val data: JSONObject? = if (isSuccess()) contentJSONObject.optJSONObject("data") else null

        /** Every provider account linked to that player: [{idp_user_id, idp_id}]. */
        val list: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("list") else null
    }
}
