/*
 * Wraps a callback so that each AddressBookSync it receives is passed on with
 * HiveGraph.toResultAPI of its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.AddressBookSync

internal class AddressBookSyncCallback(private val callback: (Any?, AddressBookSync) -> Unit) : (AddressBookSync) -> Unit {
    override fun invoke(it: AddressBookSync) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
