/*
 * Each call reflectively builds a new SaveDataDelete through its no-argument constructor and
 * returns it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.SaveDataDelete

internal object SaveDataDeleteFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = SaveDataDelete::class.java.newInstance()
}
