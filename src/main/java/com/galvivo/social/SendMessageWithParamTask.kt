/*
 * Sends a message after building the recipient uid list, and reports the result together with the
 * server's response content. A non-blank vid takes precedence: all vids are resolved through one
 * LoginCenter getUid request, with no cache lookup. Otherwise the comma-separated uid is copied as
 * is. The joined list is stored in messageContent.uid, and both the uid and vid lists are saved to
 * Property before HiveGraph.messageWrite runs as a non-invite. Failures reach
 * listener.onSendMessage with a null second argument.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork
import com.galvivo.base.Property

/**
 * @brief send message to anyone
 * @detail send message to uid or vid list of users
 * @param messageContent Object that contain parameters of message
 * @param listener callback informs send result
 *
 */
internal class SendMessageWithParamTask(
    private val messageContent: SocialHive.MessageContent,
    private val listener: SocialHive.SendMessageListenerEx
) : Runnable {
    override fun run() {
        val uidList: ArrayList<String> = ArrayList()

        if (messageContent.vid.isNotBlank()) {
            val vidList = ArrayList(messageContent.vid.split(","))
            val loginCenterGetUidResponse =
                AuthNetwork.LoginCenter.getUid(vidList).request()

            if (!loginCenterGetUidResponse.response.isSuccess) {
                listener.onSendMessage(
                    ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""),
                    null
                )
                return
            }

            // Uids are taken only when their count equals the vid count. Otherwise uidList stays
            // empty, and the blank check below fails with INVALID_PARAM.
            if (vidList.size == loginCenterGetUidResponse.response.uidList.size) {
                for (uid in loginCenterGetUidResponse.response.uidList) {
                    uidList.add(uid)
                }
            }
        } else if (messageContent.uid.isNotBlank()) {
            val uidJsonArray = ArrayList(messageContent.uid.split(","))
            for (uid in uidJsonArray) {
                uidList.add(uid)
            }
        }

        try {
            messageContent.uid = uidList.joinToString(",")
        } catch (e: Exception) {
            e.printStackTrace()
            listener.onSendMessage(
                ResultAPI(
                    ResultAPI.Code.SocialHIVEResponseFailSendMessage,
                    "invalid uid list"
                ), null
            )
            return
        }

        // These values are saved before the blank check, so a failed resolution still records an
        // empty uid list alongside the vids that were given.
        Property.INSTANCE.setValue(SocialKeys.SOCIAL_MESSAGE_WRITE_UID_LIST, messageContent.uid)
        Property.INSTANCE.setValue(SocialKeys.SOCIAL_MESSAGE_WRITE_VID_LIST, messageContent.vid)

        if (messageContent.uid.isBlank()) {
            listener.onSendMessage(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                    "uid can not found in cache or at server. you may correct value"
                ), null
            )
            return
        }

        HiveGraph.messageWrite(
            messageContent,
            false
        ) { result: ResultAPI, response: MessageWrite ->
            if (result.isSuccess) {
                // Only the success path passes the response content JSON to the listener.
                listener.onSendMessage(result, response.response.getContentJSONObject())
            } else {
                listener.onSendMessage(
                    ResultAPI(
                        ResultAPI.Code.SocialHIVENetworkErrorSendMessage,
                        ""
                    ), null
                )
            }
        }
    }
}
