/*
 * Adapts a message notification count response: converts its status to a ResultAPI and wraps the
 * count in a fresh SocialBadge for the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class MessageNotiCountHandler(
    private val callback: (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit
) : (MessageNotiCount) -> Unit {

    override fun invoke(messageNotiCount: MessageNotiCount) {
        // Only messageCount is filled; the badge is new on each invocation.
        val socialBadge = SocialHive.SocialBadge()
        socialBadge.messageCount = messageNotiCount.response.getMessageCount()
        callback(HiveGraph.toResultAPI(messageNotiCount.response), messageNotiCount, socialBadge)
    }
}
