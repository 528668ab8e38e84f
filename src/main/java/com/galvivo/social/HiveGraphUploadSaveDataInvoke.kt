package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.SaveDataUpload

import kotlin.jvm.functions.Function0

/**
 * Each invoke() builds a fresh SaveDataUpload via its no-argument constructor.
 */
object HiveGraphUploadSaveDataInvoke : Function0<ProtocolRequest> by SaveDataUpload::class.java::newInstance
