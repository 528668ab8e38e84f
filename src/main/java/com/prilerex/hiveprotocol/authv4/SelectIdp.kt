/*
 * Posts the conflict choice to the v4 selectIdp path; the answer keeps only the base fields, so
 * callers read resultCode, resultMsg and, after setBlacklistData, any block notice.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Resolves a conflict by moving the provider account to the signed-in player. */
class SelectIdp : AuthV4() {
    lateinit var response: SelectIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.selectIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SelectIdpResponse(coreResponse)
    }

    class SelectIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
