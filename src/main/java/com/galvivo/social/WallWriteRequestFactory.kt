/*
 * Creates a new WallWrite request reflectively through its no-argument constructor on every
 * invocation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.WallWrite

internal object WallWriteRequestFactory :
    () -> ProtocolRequest {
    override fun invoke() = WallWrite::class.java.newInstance()
}
