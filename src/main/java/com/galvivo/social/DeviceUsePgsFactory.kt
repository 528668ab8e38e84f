/*
 * Each call reflectively builds a new DeviceUsePgs through its no-argument constructor and returns
 * it as a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs

internal object DeviceUsePgsFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = DeviceUsePgs::class.java.newInstance()
}
