/*
 * Wraps a callback so that each AddressBookSyncCount passes on its converted response, the object
 * itself, and the nullable isMdn and syncCount values.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.AddressBookSyncCount

internal class AddressBookSyncCountCallback(private val callback: (Any?, AddressBookSyncCount, isMdn: Boolean?, syncCount: Int?) -> Unit) : (AddressBookSyncCount) -> Unit {
    override fun invoke(it: AddressBookSyncCount) {
        callback(HiveGraph.toResultAPI(it.response), it, it.response.isMdn, it.response.syncCount)
    }
}
