package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONObject

/**
 * The base of the v4 sign-in requests: plain JSON posts; each subclass sets its URL. The player's
 * token goes in the Authorization header, and the server answers a new one the same way.
 */
open class AuthV4 : ProtocolRequest() {

    /**
     * These endpoints report their outcome in the body: "result_code" (its thousands digit is the
     * kind: 0 success, 1 conflict or already linked, 2 blocked, 7 invalid session) and
     * "result_msg". A blocked answer also carries the notice to show in "block".
     */
    open class AuthV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = if (result.isSuccess()) contentJSONObject.optInt("result_code", NO_RESULT_CODE) else NO_RESULT_CODE
        var resultMsg: String = if (result.isSuccess()) contentJSONObject.optString("result_msg") else result.message ?: ""

        var blockTitle: String = ""
        var blockMsg: String = ""
        var blockHtmlMsg: String = ""
        var blockButton: String = ""
        var blockUrl: String = ""
        var blockCustomerButton: String = ""
        var blockCustomerLink: String = ""
        var blockAction: Int = 0
        var remainingTime: Int = 0

        override fun isSuccess(): Boolean = result.isSuccess() && resultCode != NO_RESULT_CODE && resultCode in 0..999

        /** Reads the block notice into the block fields; false when the answer holds none. */
        fun setBlacklistData(): Boolean {
            val block: JSONObject = contentJSONObject.optJSONObject("block") ?: return false
            blockTitle = block.optString("title")
            blockMsg = block.optString("msg")
            blockHtmlMsg = block.optString("html_msg")
            blockButton = block.optString("button")
            blockUrl = block.optString("url")
            blockCustomerButton = block.optString("customer_button")
            blockCustomerLink = block.optString("customer_link")
            blockAction = block.optInt("action")
            remainingTime = block.optInt("remaining_time")
            return true
        }

        override fun toString(): String = "${super.toString()} resultCode=$resultCode resultMsg=$resultMsg"

        companion object {
            /**
             * No result_code in the answer (or no answer). Negative, so that the code mapping
             * reads it as a server error.
             */
            const val NO_RESULT_CODE: Int = -9999
        }
    }
}
