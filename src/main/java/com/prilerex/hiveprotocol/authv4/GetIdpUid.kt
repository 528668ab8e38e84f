package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/** Maps provider user ids (friends) to the players of this game. */
class GetIdpUid : AuthV4() {
    lateinit var response: GetIdpUidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getIdpUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetIdpUidResponse(coreResponse)
    }

    class GetIdpUidResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** [{idp_user_id, player_id}] for the ids that belong to a player. */
        val data: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("data") else null
    }
}
