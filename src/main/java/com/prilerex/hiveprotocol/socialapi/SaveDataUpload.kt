/*
 * Points a social request at UrlManager.SocialApi.saveDataUpload and keeps the answer as a
 * SaveDataUploadResponse with only resultCode and errorMsg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataUpload : SocialApi() {
    lateinit var response: SaveDataUploadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.saveDataUpload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataUploadResponse(coreResponse)
    }

    /**
     * A body without a usable integer result_code is caught and reported as -1, with the exception
     * text as errorMsg.
     */
    class SaveDataUploadResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
