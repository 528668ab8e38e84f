package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UploadImage

import kotlin.jvm.functions.Function0

/**
 * A new UploadImage is constructed per invoke(), so uploads never share request state.
 */
object HiveGraphUploadImageInvoke : Function0<ProtocolRequest> by UploadImage::class.java::newInstance
