package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** Links a provider account to the signed-in player. */
class Connect : AuthV4() {
    lateinit var response: ConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.connect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ConnectResponse(coreResponse)
    }

    class ConnectResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** On a conflict (1002): {player_id, idp_user_id, idp_id} of the player that already holds the account. */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }
}
