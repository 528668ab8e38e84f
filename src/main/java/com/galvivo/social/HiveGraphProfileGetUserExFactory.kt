package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser


/**
 * Builds a new ProfileGetUser per call, the same class HiveGraphProfileGetUserFactory creates.
 */
object HiveGraphProfileGetUserExFactory : Function0<ProtocolRequest> by ProfileGetUser::class.java::newInstance
