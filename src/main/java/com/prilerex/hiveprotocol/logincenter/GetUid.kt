package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** The members (uids) of game accounts (vids). Social asks it synchronously. */
class GetUid : LoginCenter() {
    lateinit var response: GetUidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }

    class GetUidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        /** One entry per id asked, in order; "" where there is none. */
        val uidList: ArrayList<String> = ArrayList<String>().also { list ->
            if (isSuccess()) contentJSONObject.optJSONArray("uid_list")?.let { array ->
                for (i in 0 until array.length()) list.add(array.optString(i))
            }
        }
    }
}
