/*
 * Forwards HiveGraph.toResultAPI of a DeviceRegistered's response as the first argument and the
 * request object as the second.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceRegistered

internal class HiveGraphRequestDeviceRegisteredCallback(
    private val callback: (Any?, Any?) -> Unit
) : (DeviceRegistered) -> Unit {
    override fun invoke(it: DeviceRegistered) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
