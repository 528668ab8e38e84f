/*
 * Each call reflectively builds a fresh ProfileGetUser using its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser


object HiveGraphProfileGetUserFactory : Function0<ProtocolRequest> by ProfileGetUser::class.java::newInstance
