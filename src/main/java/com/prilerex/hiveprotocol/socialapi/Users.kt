/*
 * Ties one social request to the users endpoint: toCoreRequest writes that URL onto the shared
 * coreRequest before the base class builds the request, and toResponse lets the base handle the
 * reply before wrapping it in UsersResponse for callers.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Users : SocialApi() {
    lateinit var response: UsersResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.users
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UsersResponse(coreResponse)
    }

    class UsersResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /** The profiles asked for, one object per uid: `{"uid_list":[{"uid":..,"name":..},..]}`. */
        val uidListJsonArray: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("uid_list") else null
    }
}
