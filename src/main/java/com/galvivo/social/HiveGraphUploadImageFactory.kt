/*
 * Each call reflectively returns a new UploadImage built by its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UploadImage


object HiveGraphUploadImageFactory : Function0<ProtocolRequest> by UploadImage::class.java::newInstance
