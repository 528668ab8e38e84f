package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** Asks whether the player must see a policy page (policy_type, e.g. GDPR). */
class GetPolicy : AuthV4() {
    lateinit var response: GetPolicyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getPolicy
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPolicyResponse(coreResponse)
    }

    class GetPolicyResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        private val data: JSONObject = contentJSONObject.optJSONObject("data") ?: JSONObject()

        /** The page to show; blank when there is none. */
        val url: String = data.optString("url")

        val idpUserId: String = data.optString("idp_user_id")

        /** True when the page must be shown. */
        fun isPolicy(): Boolean = isSuccess() && data.optBoolean("policy", false)
    }
}
