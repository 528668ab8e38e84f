/*
 * Fetches the game's identity providers from the v4 idp path; the base response decides success
 * from result_code.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/** The identity providers this game offers. */
class Idp : AuthV4() {
    lateinit var response: IdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.idp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }

    /**
     * data is read only on success: a result_code of 1002 is outside 0..999 and leaves data null,
     * and so does a body without a data array.
     */
    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** [{idp_id}] */
        val data: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("data") else null
    }
}
