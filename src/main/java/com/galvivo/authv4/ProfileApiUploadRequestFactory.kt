/*
 * Gives a new Upload protocol request, typed as ProtocolRequest, each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.profileapi.Upload

internal object ProfileApiUploadRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Upload()
    }
}
