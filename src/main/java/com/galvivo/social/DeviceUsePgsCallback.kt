/*
 * Wraps a callback so that each DeviceUsePgs passes on its converted response, the object itself,
 * and the nullable usePgs and maxRetryPgs values.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs

internal class DeviceUsePgsCallback(private val callback: (Any?, DeviceUsePgs, usePgs: Int?, maxRetryPgs: Int?) -> Unit) : (DeviceUsePgs) -> Unit {
    override fun invoke(it: DeviceUsePgs) {
        callback(HiveGraph.toResultAPI(it.response), it, it.response.usePgs, it.response.maxRetryPgs)
    }
}
