/*
 * Each call reflectively builds a new GuestGenerate from its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestGenerate


object HiveGraphRequestGuestGenerateFactory : Function0<ProtocolRequest> by GuestGenerate::class.java::newInstance
