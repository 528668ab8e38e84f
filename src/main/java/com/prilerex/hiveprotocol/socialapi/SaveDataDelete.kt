/*
 * Points a social request at UrlManager.SocialApi.saveDataDelete and keeps the answer as a
 * SaveDataDeleteResponse with only resultCode and errorMsg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDelete : SocialApi() {
    lateinit var response: SaveDataDeleteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.saveDataDelete
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDeleteResponse(coreResponse)
    }

    /**
     * isSuccess checks only resultCode == 0; a transport failure fails it because it leaves the
     * code at -1.
     */
    class SaveDataDeleteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
