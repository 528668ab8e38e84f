package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/** The terms the user must agree to, and the review page. */
class GetAgreement : Provision() {
    lateinit var response: GetAgreementResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }

    class GetAgreementResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /** [{show, view_mode, type, url, group_code, version, review_url, scheme}] */
        val agreementJSONArray: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("agreement") else null

        val hiveCountry: String? = if (isSuccess()) contentJSONObject.optString("hive_country").ifBlank { null } else null

        /** The page that shows the terms again; blank when there is none. */
        val reviewUrl: String = if (isSuccess()) contentJSONObject.optString("review_url") else ""
    }
}
