/*
 * Points a profile request at UrlManager.ProfileApi.uploadFile and stores the answer as an
 * UploadFileResponse once toResponse runs.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager


/** Sets the player's name and picture (image bytes in Base64). */
class UploadFile : ProfileApi() {
    lateinit var response: UploadFileResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.uploadFile
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadFileResponse(coreResponse)
    }

    /**
     * Success needs result_code in 0..999: for example, 0 or 999 succeeds, while 1000 or a missing
     * code (-9999) fails.
     */
    class UploadFileResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)
}
