/*
 * Points a social request at UrlManager.SocialApi.saveDataDownload and keeps the answer as a
 * SaveDataDownloadResponse that carries only the base result fields.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDownload : SocialApi() {
    lateinit var response: SaveDataDownloadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.saveDataDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Does nothing, because SocialApi overrides toResponse with an empty body.
        super.toResponse(coreResponse)
        response = SaveDataDownloadResponse(coreResponse)
    }

    class SaveDataDownloadResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
