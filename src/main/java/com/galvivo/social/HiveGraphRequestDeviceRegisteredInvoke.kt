package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.DeviceRegistered

import kotlin.jvm.functions.Function0

/**
 * Each invoke() constructs a new DeviceRegistered reflectively, needing its no-argument
 * constructor.
 */
object HiveGraphRequestDeviceRegisteredInvoke : Function0<ProtocolRequest> by DeviceRegistered::class.java::newInstance
