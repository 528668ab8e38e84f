/*
 * Passes a finished UserMeNotification request to the caller along with its response converted by
 * HiveGraph.toResultAPI.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeNotification

internal class UserMeNotificationCallback(
    private val callback: (Any?, UserMeNotification) -> Unit,
) : (UserMeNotification) -> Unit {
    override fun invoke(it: UserMeNotification) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
