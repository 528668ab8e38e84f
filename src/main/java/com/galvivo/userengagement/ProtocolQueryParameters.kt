package com.galvivo.userengagement

import com.prilerex.hiveprotocol.Protocol

/** Adds the deep link's stored parameters to [protocol]'s body (AuthNetwork writes `p.appendQueryParameters(p)`). */
fun Protocol<*>.appendQueryParameters(protocol: Protocol<*>) {
    UserEngagementEvent.appendQueryParameters(protocol.protocolRequest.jsonBody)
}
