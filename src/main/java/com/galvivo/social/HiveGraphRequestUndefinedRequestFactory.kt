/*
 * Every invocation reflectively creates a new UndefinedRequest through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest


object HiveGraphRequestUndefinedRequestFactory : Function0<ProtocolRequest> by UndefinedRequest::class.java::newInstance
