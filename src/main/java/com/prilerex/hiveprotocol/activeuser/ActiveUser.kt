package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hiveprotocol.ProtocolRequest

/**
 * The base of the device and user activity requests (download, agreement, notice, sessions...).
 * They are plain JSON posts; each subclass sets its URL and lists its body keys.
 */
open class ActiveUser : ProtocolRequest()
