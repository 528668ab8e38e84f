package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceUsePgs : SocialApi() {
    lateinit var response: DeviceUsePgsResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceUsePgs
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceUsePgsResponse(coreResponse)
    }

    class DeviceUsePgsResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /** Whether this device signs in with Play Games (1) or not (0); null when not answered. */
        val usePgs: Int? = if (isSuccess() && contentJSONObject.has("use_pgs")) contentJSONObject.optInt("use_pgs") else null

        /** How many Play Games sign-in attempts to make; null when not answered. */
        val maxRetryPgs: Int? = if (isSuccess() && contentJSONObject.has(HiveKeys.KEY_retrypgs.value)) contentJSONObject.optInt(HiveKeys.KEY_retrypgs.value) else null
    }
}
