/*
 * Builds the active-user download request and reads its reply. Construction fills jsonBody with
 * device, app and locale keys. toCoreRequest points the shared coreRequest at the download URL
 * before the base class finishes the request. toResponse lets the base class handle the raw reply
 * first, then wraps it in DownloadResponse, which pulls the device id and session limits out of
 * the content. response is set only by toResponse, so reading it earlier throws.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Download : ActiveUser() {

    /**
     * Parses only when isSuccess() is true. Any exception while reading is logged as a warning and
     * turns the response into an error with errno -1, leaving the fields at their defaults.
     */
    class DownloadResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var did : String = ""
            private set

        /**
         * Defaults to 1 and keeps that value when the reply has no config object or no numeric
         * session_max_num; for example, config {"session_max_time":30} yields 1 and 30.
         */
        var session_max_num : Int = 1
            private set

        var session_max_time : Int = 0
            private set

        init {
            if (isSuccess()) {
                try {
                    // did
                    did = getContentJSONObject().optString("did")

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

    lateinit var response : DownloadResponse
        private set

    init {
        put(jsonBody, HiveKeys.KEY_advertising_id)
        put(jsonBody, HiveKeys.KEY_agreement)
        put(jsonBody, HiveKeys.KEY_android_id)
        put(jsonBody, HiveKeys.KEY_api)
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_appversion)
        put(jsonBody, HiveKeys.KEY_bluestacks)
        put(jsonBody, HiveKeys.KEY_country)
        put(jsonBody, HiveKeys.KEY_device)
        put(jsonBody, HiveKeys.KEY_device_token)
        put(jsonBody, HiveKeys.KEY_did)
        put(jsonBody, HiveKeys.KEY_emulator)
        put(jsonBody, HiveKeys.KEY_game_language)
        put(jsonBody, HiveKeys.KEY_hacking)
        put(jsonBody, HiveKeys.KEY_hive_country)
        put(jsonBody, HiveKeys.KEY_imei)
        put(jsonBody, HiveKeys.KEY_language)
        put(jsonBody, HiveKeys.KEY_mac)
        put(jsonBody, HiveKeys.KEY_mdn)
        put(jsonBody, HiveKeys.KEY_osversion)
        put(jsonBody, HiveKeys.KEY_platform)
        put(jsonBody, HiveKeys.KEY_referrer)
        put(jsonBody, HiveKeys.KEY_server_id)
        put(jsonBody, HiveKeys.KEY_timezone)
        put(jsonBody, HiveKeys.KEY_udid)
        put(jsonBody, HiveKeys.KEY_vendor_id)
    }

    override fun toCoreRequest(): Request {
        // Set before super.toCoreRequest() so the base class builds the request with this
        // endpoint.
        coreRequest.url = UrlManager.ActiveUser.download
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response =
                DownloadResponse(
                        coreResponse
                )
    }
}
