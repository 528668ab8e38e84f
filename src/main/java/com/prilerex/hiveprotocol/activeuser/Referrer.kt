/*
 * Sends the install referrer, with app, locale and server keys, to the referrer endpoint. The
 * reply carries no parsed fields, so ReferrerResponse exposes only what ActiveUserResponse reads,
 * and response exists only after toResponse has run.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Referrer : ActiveUser() {

    class ReferrerResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)

    lateinit var response : ReferrerResponse
        private set

    init {
        put(jsonBody, HiveKeys.KEY_api)
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_appversion)
        put(jsonBody, HiveKeys.KEY_game_language)
        put(jsonBody, HiveKeys.KEY_hive_country)
        put(jsonBody, HiveKeys.KEY_referrer)
        put(jsonBody, HiveKeys.KEY_server_id)
        put(jsonBody, HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        // Must come before super.toCoreRequest() so the base class sees this URL.
        coreRequest.url = UrlManager.ActiveUser.referrer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response =
                ReferrerResponse(coreResponse)
    }

}
