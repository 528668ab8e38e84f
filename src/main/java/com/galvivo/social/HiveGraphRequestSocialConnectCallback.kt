/*
 * When invoked with a SocialConnect, sends HiveGraph.toResultAPI of its response and the
 * SocialConnect itself to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialConnect

internal class HiveGraphRequestSocialConnectCallback(
    private val callback: (Any?, Any?) -> Unit
) : (SocialConnect) -> Unit {
    override fun invoke(it: SocialConnect) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
