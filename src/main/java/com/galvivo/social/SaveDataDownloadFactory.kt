/*
 * Each call reflectively builds a new SaveDataDownload through its no-argument constructor and
 * returns it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.SaveDataDownload

internal object SaveDataDownloadFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = SaveDataDownload::class.java.newInstance()
}
