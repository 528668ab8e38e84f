/*
 * Fetches the notice to show the user and flattens it into fields. The request carries the same
 * keys as the agreement request and targets the notice URL. toResponse builds GetNoticeResponse
 * once the base class has handled the reply, and only then is response readable.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetNotice : ActiveUser() {

    class GetNoticeResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {

        /**
         * Stays -1 when the call failed. For a successful reply it becomes 1 or 0, depending only
         * on whether a notice object is present.
         */
        var notice_show : Int = -1
            private set
        var notice_title : String = ""
            private set
        var notice_message : String = ""
            private set
        var notice_button : String = ""
            private set
        var notice_action : Int = -1
            private set
        var notice_url : String = ""
            private set
        var remaining_time : Int = -1
            private set
        var button_list : JSONArray? = null
            private set

        init {

            if (isSuccess()) {
                try {
                    val notice = getContentJSONObject().optJSONObject("notice")

                    // Missing entries inside a present notice read as empty strings, as 0 for
                    // action and remaining_time, and as null for button_list, not the -1 defaults;
                    // for example, {"title":"x"} yields show 1 and action 0.
                    notice?.let {
                        notice_show = 1
                        notice_title = notice.optString("title")
                        notice_message = notice.optString("message")
                        notice_button = notice.optString("button")
                        notice_action = notice.optInt("action")
                        notice_url = notice.optString("url")
                        remaining_time = notice.optInt("remaining_time")
                        button_list = notice.optJSONArray("button_list")
                    }?: run {
                        notice_show = 0
                    }
                }
                catch (e: java.lang.Exception) {
                    // A parse exception is logged and marks the response as failed with errno -1;
                    // fields set before the throw keep their values.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    setErrno(-1)
                    setError("[Exception] $e")
                }
            }
        }
    }

    lateinit var response : GetNoticeResponse
        private set

    init {
        put(jsonBody, HiveKeys.KEY_agreement_sms)
        put(jsonBody, HiveKeys.KEY_agreement_version)
        put(jsonBody, HiveKeys.KEY_api)
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_country)
        put(jsonBody, HiveKeys.KEY_did)
        put(jsonBody, HiveKeys.KEY_game_language)
        put(jsonBody, HiveKeys.KEY_hive_country)
        put(jsonBody, HiveKeys.KEY_language)
        put(jsonBody, HiveKeys.KEY_mcc)
        put(jsonBody, HiveKeys.KEY_mdn)
        put(jsonBody, HiveKeys.KEY_platform)
        put(jsonBody, HiveKeys.KEY_server_id)
        put(jsonBody, HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getNotice
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response =
                GetNoticeResponse(coreResponse)
    }

}
