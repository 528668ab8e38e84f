package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.socialapi.SocialApi
import org.json.JSONArray

/** Base of the friend and message requests; same envelope as socialapi. */
open class SocialFriendApi : SocialApi() {

    /** A friend list: `{"result_code":0,"friends":[{"uid":..,"name":..,"picture":..},..]}`. */
    open class FriendListResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        private val friendJsonArray: JSONArray? =
            if (isSuccess()) contentJSONObject.optJSONArray("friends") else null

        fun getFriendJsonArray(): JSONArray? = friendJsonArray
    }
}
