/*
 * Each call reflectively creates a fresh SaveDataUpload using its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.SaveDataUpload


object HiveGraphUploadSaveDataFactory : Function0<ProtocolRequest> by SaveDataUpload::class.java::newInstance
