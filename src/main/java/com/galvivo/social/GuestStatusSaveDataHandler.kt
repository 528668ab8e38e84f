/*
 * Adapts a guest save-data response into the callback form, turning its response into a ResultAPI
 * and forwarding the raw object.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.galvivo.ResultAPI

internal class GuestStatusSaveDataHandler(
    private val callback: (ResultAPI, GuestStatusSaveData) -> Unit
) : (GuestStatusSaveData) -> Unit {

    override fun invoke(guestStatus: GuestStatusSaveData) {
        callback(HiveGraph.toResultAPI(guestStatus.response), guestStatus)
    }
}
