/*
 * Each call reflectively builds a fresh SocialConnect from its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.SocialConnect


object HiveGraphRequestSocialConnectFactory : Function0<ProtocolRequest> by SocialConnect::class.java::newInstance
