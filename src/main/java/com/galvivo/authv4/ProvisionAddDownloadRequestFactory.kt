/*
 * Gives a new AddDownload protocol request, typed as ProtocolRequest, each time it is invoked.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.AddDownload

internal object ProvisionAddDownloadRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AddDownload()
    }
}
