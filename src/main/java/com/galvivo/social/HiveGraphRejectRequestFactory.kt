/*
 * Each call reflectively creates a new FriendsRejectRequest through its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest


object HiveGraphRejectRequestFactory : Function0<ProtocolRequest> by FriendsRejectRequest::class.java::newInstance
