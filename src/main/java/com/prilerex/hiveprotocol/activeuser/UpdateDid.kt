/*
 * Posts to the update_did URL and reads the did the server answers with. The response is built
 * only in toResponse, after the exchange, so reading response earlier throws as a lateinit does.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** Sends the device's current details under its did; the server answers with the did to keep. */
class UpdateDid : ActiveUser() {

    class UpdateDidResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * Stays "" when the answer failed, or when the body had no "did", because optString gives
         * "" then.
         */
        var did: String = ""
            private set

        init {
            if (isSuccess()) {
                try {
                    did = getContentJSONObject().optString("did")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // An errno other than 0 makes isSuccess() false, so the answer is treated as a
                    // failure.
                    setErrno(-1)
                    setError("[Exception] $e")
                }
            }
        }
    }

    lateinit var response: UpdateDidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.updateDid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateDidResponse(coreResponse)
    }
}
