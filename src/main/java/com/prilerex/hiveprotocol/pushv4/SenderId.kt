package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** The FCM sender ids configured for the app (`appid`). */
class SenderId : PushV4() {
    lateinit var response: SenderIdResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.senderId
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SenderIdResponse(coreResponse)
    }

    class SenderIdResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        /** Empty unless the answer is a success with a `sender_ids` array. */
        val senderIds: ArrayList<String> = ArrayList<String>().apply {
            if (isSuccess()) {
                val array = contentJSONObject.optJSONArray("sender_ids")
                for (i in 0 until (array?.length() ?: 0)) array?.optString(i)?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
    }
}
