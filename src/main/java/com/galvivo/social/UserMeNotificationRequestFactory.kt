/*
 * Creates a new UserMeNotification request reflectively through its no-argument constructor on
 * every invocation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserMeNotification

internal object UserMeNotificationRequestFactory :
    () -> ProtocolRequest {
    override fun invoke() = UserMeNotification::class.java.newInstance()
}
