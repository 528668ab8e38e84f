package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/** Automatic sign-in of the stored player with its token. */
class SignInPlayer : AuthV4() {
    lateinit var response: SignInPlayerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInPlayerResponse(coreResponse)
    }

    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** The player's linked provider accounts: [{player_id, idp_user_id, idp_id}]. */
        val data: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("data") else null
    }
}
