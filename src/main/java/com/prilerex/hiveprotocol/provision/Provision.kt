package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONArray

/** The base of the device and app registration requests (provision): plain JSON posts; each subclass sets its URL. */
open class Provision : ProtocolRequest() {

    /** The outcome is in the body: "result_code" (0..999 is success, as for authv4) and "result_msg". */
    open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = if (result.isSuccess()) contentJSONObject.optInt("result_code", NO_RESULT_CODE) else NO_RESULT_CODE
        var resultMsg: String = if (result.isSuccess()) contentJSONObject.optString("result_msg") else result.message ?: ""

        override fun isSuccess(): Boolean = result.isSuccess() && resultCode != NO_RESULT_CODE && resultCode in 0..999

        /** The notices in force: [{title, message, button, action, url, remaining_time, start_date, end_date, button_list}]. */
        val maintenanceInfoJSONArray: JSONArray? = if (isSuccess()) contentJSONObject.optJSONArray("maintenance") else null

        override fun toString(): String = "${super.toString()} resultCode=$resultCode resultMsg=$resultMsg"

        companion object {
            /** No result_code in the answer: read as a server error (see AuthV4Response). */
            const val NO_RESULT_CODE: Int = -9999
        }
    }
}
