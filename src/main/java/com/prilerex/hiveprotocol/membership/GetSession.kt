package com.prilerex.hiveprotocol.membership

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** The member sessions of a player linked to the platform's own account. */
class GetSession : Membership() {
    lateinit var response: GetSessionResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Membership.getSession
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetSessionResponse(coreResponse)
    }

    class GetSessionResponse(coreResponse: Response) : MembershipResponse(coreResponse) {
        private val data: JSONObject = contentJSONObject.optJSONObject("data") ?: JSONObject()

        val hiveSession: String = data.optString("hive_session")

        /** Null when the player has no member session. */
        val memberSession: String? = data.optString("member_session").ifBlank { null }
    }
}
