/*
 * Every invocation reflectively creates a new DeviceRegistered through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.DeviceRegistered


object HiveGraphRequestDeviceRegisteredFactory : Function0<ProtocolRequest> by DeviceRegistered::class.java::newInstance
