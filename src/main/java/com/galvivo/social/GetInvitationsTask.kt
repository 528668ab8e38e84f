/*
 * Requests the invitation data from the friend invite endpoint and passes the caller the converted
 * status together with the response's whole content object, not a parsed profile list.
 */
package com.galvivo.social

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInvite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONException
import org.json.JSONObject

internal class GetInvitationsTask(
    private val getFriendsParam: SocialHive.GetFriendsParam?,
    private val callback: (ResultAPI, JSONObject?) -> Unit
) : Runnable {

    override fun run() {
        var invitations: JSONObject? = JSONObject()

        val protocol = Protocol { FriendsInvite::class.java.newInstance() }
        // Same limit rule as the friends task: sent only when a param object exists, and a
        // negative limit such as -5 becomes 50.
        if (getFriendsParam != null) {
            if (getFriendsParam.limit < 0) {
                protocol.setParam("limit", 50)
            } else {
                protocol.setParam("limit", getFriendsParam.limit)
            }
        }
        // A JSONException here is printed and the request still goes out without cookies.
        try {
            protocol.setParam(
                HiveKeys.KEY_cookies,
                JSONObject(HiveGraph.getDefaultData())
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val friendsInvite = protocol.request()
        val resultAPI = HiveGraph.toResultAPI(friendsInvite.response)
        invitations = friendsInvite.response.getContentJSONObject()

        callback(resultAPI, invitations)
    }
}
