/*
 * Asks the login centre for the game accounts of members and turns the answer's vid_list into a
 * list of strings; success is errno 0 on a successful transport.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

/** The game accounts (vids) of members (uids). */
class GetVid : LoginCenter() {
    lateinit var response: GetVidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getVid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetVidResponse(coreResponse)
    }

    /**
     * vidList stays empty when errno is not 0 or the body has no vid_list; otherwise a three-item
     * array gives three entries in the same order.
     */
    class GetVidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        /** One entry per id asked, in order; "" where there is none. */
        val vidList: ArrayList<String> = ArrayList<String>().also { list ->
            if (isSuccess()) contentJSONObject.optJSONArray("vid_list")?.let { array ->
                for (i in 0 until array.length()) list.add(array.optString(i))
            }
        }
    }
}
