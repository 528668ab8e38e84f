/*
 * Requests public profiles by player id from the profile API path and wraps the answer in a
 * response built on the profile API base.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

/** The public profiles of players by id. */
class GetPlayer : ProfileApi() {
    lateinit var response: GetPlayerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.getPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPlayerResponse(coreResponse)
    }

    /**
     * data is taken only when isSuccess holds and the body has a data array; otherwise it stays
     * null, so callers check for null before reading entries.
     */
    class GetPlayerResponse(coreResponse: Response) : ProfileApiResponse(coreResponse) {
        /** [{player_id, profile_name, profile_img}] */
        val data: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("data") else null
    }
}
