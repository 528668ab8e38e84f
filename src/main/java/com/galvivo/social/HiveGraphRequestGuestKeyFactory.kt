/*
 * Each invocation reflectively returns a fresh GuestKey from its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestKey


object HiveGraphRequestGuestKeyFactory : Function0<ProtocolRequest> by GuestKey::class.java::newInstance
