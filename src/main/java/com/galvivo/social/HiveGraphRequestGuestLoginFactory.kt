/*
 * Each call reflectively creates a new GuestLogin using its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.GuestLogin


object HiveGraphRequestGuestLoginFactory : Function0<ProtocolRequest> by GuestLogin::class.java::newInstance
