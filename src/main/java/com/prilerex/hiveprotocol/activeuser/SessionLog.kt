/*
 * Uploads session records under the sessions key and reads back the session limits the server
 * wants next. Its reply parsing matches the config handling in Download: limits come from a config
 * object when the call succeeds, and parse failures become errno -1.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class SessionLog: ActiveUser() {

    class SessionLogResponse(coreResponse: Response): ActiveUserResponse(coreResponse) {

        /**
         * Both limits keep their defaults of 1 and 0 when config or either key is missing or not
         * numeric, and also when the call failed.
         */
        var session_max_num : Int = 1
            private set

        var session_max_time : Int = 0
            private set

        init {
            if (isSuccess()) {
                try {
                    // session
                    val sessionJSON = getContentJSONObject().optJSONObject("config")
                    sessionJSON?.let { session ->
                        session_max_num = session.optInt("session_max_num", 1)
                        session_max_time = session.optInt("session_max_time", 0)
                    }
                }
                catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    setErrno(-1)
                    setError("[Exception] $e")
                }
            }
        }

    }

    lateinit var response: SessionLogResponse
        private set

    init {
        put(jsonBody, HiveKeys.KEY_api)
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_did)
        put(jsonBody, HiveKeys.KEY_game_language)
        put(jsonBody, HiveKeys.KEY_hive_country)
        put(jsonBody, HiveKeys.KEY_server_id)
        put(jsonBody, HiveKeys.KEY_sessions)
        put(jsonBody, HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.sessionLog
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        // Built after super.toResponse so the base class has processed the raw reply first; until
        // this runs, reading response throws.
        response = SessionLogResponse(coreResponse)
    }

}
