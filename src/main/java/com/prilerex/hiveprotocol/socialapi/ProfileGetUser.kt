/*
 * Points a social request at UrlManager.SocialApi.profileGetUser and exposes the answer's "users"
 * array through ProfileGetUserResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class ProfileGetUser : SocialApi() {
    lateinit var response: ProfileGetUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.profileGetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProfileGetUserResponse(coreResponse)
    }

    /**
     * userJsonArray is null when result_code is not 0, or when "users" is absent or not an array,
     * so callers must check it before iterating.
     */
    class ProfileGetUserResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /** `{"users":[{"user_id":..,"profile_img":..,"profile_name":..},..]}`. */
        val userJsonArray: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("users") else null
    }
}
