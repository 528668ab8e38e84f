/*
 * Gives a new UploadFile protocol request, typed as ProtocolRequest, each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.profileapi.UploadFile

internal object ProfileApiUploadFileRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return UploadFile()
    }
}
