/*
 * Adapts a message write response by converting its status to a ResultAPI and forwarding the raw
 * object to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI

internal class MessageWriteHandler(
    private val callback: (ResultAPI, MessageWrite) -> Unit
) : (MessageWrite) -> Unit {

    override fun invoke(messageWrite: MessageWrite) {
        callback(HiveGraph.toResultAPI(messageWrite.response), messageWrite)
    }
}
