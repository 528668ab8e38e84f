/*
 * Turns a finished GetSession reply into a ResultAPI through AuthV4Network.toResultAPI and passes
 * that result, the reply and both session strings to the callback given at construction.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.ResultAPI

internal class MembershipGetSessionHandler(private val callback: (result: ResultAPI, resGetSession: GetSession, hiveSession: String, memberSession: String) -> Unit): (GetSession) -> Unit {
    override fun invoke(getSession: GetSession) {
        val result = AuthV4Network.toResultAPI(getSession.response)
        // The hive session goes to the callback as it is; only the member session gets a null
        // fallback.
        val hiveSession = getSession.response.hiveSession
        val memberSession: String? = getSession.response.memberSession
        // The session handlers take a non-null member session: none is passed as "".
        callback(result, getSession, hiveSession, memberSession ?: "")
    }
}
