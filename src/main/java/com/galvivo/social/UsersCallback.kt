/*
 * Turns a finished Users request into profiles, one for each JSON object in the response's uid
 * list, and hands them to the caller with the converted result.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.Users
import com.galvivo.SocialHive

internal class UsersCallback(
    private val callback: (Any?, Users, ArrayList<SocialHive.ProfileHive>) -> Unit,
) : (Users) -> Unit {
    override fun invoke(it: Users) {
        // When the uid list is absent, an empty list is passed on rather than null.
        val list = ArrayList<SocialHive.ProfileHive>()
        it.response.uidListJsonArray?.also { uidJsonArray ->
            for (i in 0 until uidJsonArray.length()) {
                // Entries that are not JSON objects come back null and are skipped, so the list
                // can be shorter than the array.
                val uidJsonObject = uidJsonArray.optJSONObject(i)
                if (uidJsonObject != null) {
                    val profile = HiveGraph.toProfileHive(uidJsonObject)
                    list.add(profile)
                }
            }
        }
        val responseAPI = HiveGraph.toResultAPI(it.response)
        callback(responseAPI, it, list)
    }
}
