package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/**
 * Logs a video promotion closed before its end: `promotion.pid`, `type_video_close` ("button" or
 * "forced"), the error `message` and the `runtime` in seconds.
 */
class VideoClose : PromotionV2() {

    lateinit var response: VideoCloseResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.videoClose
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoCloseResponse(coreResponse)
    }

    /** Carries only the base result code and message. */
    class VideoCloseResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
