/*
 * Resolves message recipients and sends a message on whatever thread runs this task. When uid is
 * blank, the comma-separated vids are mapped to uids, first from HiveUserCache and then, for the
 * vids the cache missed, through a LoginCenter getUid request. The joined uids are written back
 * into messageContent.uid. HiveGraph.messageWrite then sends the message with isInvite passed
 * through. Every outcome, including each failure, is reported through listener.onSendMessage.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

internal class SendMessageTask(
    private val messageContent: SocialHive.MessageContent,
    private val listener: SocialHive.SendMessageListener,
    // true for sendInvitationMessage: the same message, marked as an invitation
    private val isInvite: Boolean = false) : Runnable {
    override fun run() {

        if(messageContent.uid.isBlank()) {
            if(messageContent.vid.isBlank()) {
                listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."))
                return
            } else {
                val vidList = ArrayList<String>(messageContent.vid.split(","))
                val uidList = ArrayList<String>()

                // Iterates a copy so that cached vids can be removed from vidList during the loop
                // without a concurrent modification error. Afterwards vidList holds only the vids
                // the cache missed.
                for(vid in ArrayList(vidList)) {
                    val profile = HiveUserCache.getProfileByVID(vid) ?: continue
                    vidList.remove(vid)
                    uidList.add(profile.uid ?: "")
                }

                if(vidList.isNotEmpty()) {
                    val getUidResponse = AuthNetwork.LoginCenter.getUid(vidList).request()
                    if(!getUidResponse.response.isSuccess) {
                        listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""))
                        return
                    }

                    // Server uids are added only when their count matches the number of unresolved
                    // vids. On a mismatch they are all dropped: for example, 3 vids with 2 uids
                    // returned leaves only the cached uids.
                    if(vidList.size == getUidResponse.response.uidList.size) {
                        for(uid in getUidResponse.response.uidList) {
                            uidList.add(uid)
                        }
                    }
                }

                messageContent.uid = uidList.joinToString (",")
            }
        }

        if(messageContent.uid.isBlank()) {
            listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"))
            return
        }

        HiveGraph.messageWrite(messageContent, isInvite) { result: ResultAPI, response: MessageWrite ->
            if(result.isSuccess) {
                listener.onSendMessage(result)
            } else {
                listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, ""))
            }
        }

    }
}
