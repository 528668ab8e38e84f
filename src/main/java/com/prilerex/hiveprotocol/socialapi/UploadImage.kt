/*
 * Points a social request at UrlManager.SocialApi.uploadImage and keeps the answer as an
 * UploadImageResponse with only resultCode and errorMsg.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UploadImage : SocialApi() {
    lateinit var response: UploadImageResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.uploadImage
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadImageResponse(coreResponse)
    }

    /**
     * Success is result_code 0 only: for example, 1 fails, and a transport error leaves -1.
     */
    class UploadImageResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
