/*
 * Builds a list of profile entries from a GetPlayer reply and passes it, with the ResultAPI taken
 * from that reply, to the constructor's callback. The list is null when the reply is not a
 * success, empty when the data array is missing, and leaves out any entry that fails to parse.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProfileApiGetPlayerHandler(private val callback: (result: ResultAPI, list: ArrayList<AuthV4.ProfileInfo>?) -> Unit): (GetPlayer) -> Unit {
    override fun invoke(getPlayer: GetPlayer) {

        var profileSimpleInfoList: ArrayList<AuthV4.ProfileInfo>? = null
        if (getPlayer.response.isSuccess) {
            profileSimpleInfoList = ArrayList<AuthV4.ProfileInfo>()
            val profileDataJSONArray = getPlayer.response.data
            if (profileDataJSONArray != null) {
                for (i in 0 until profileDataJSONArray.length()) {
                    val profileSimpleInfo = AuthV4.ProfileInfo()
                    try {
                        val jsonObject = profileDataJSONArray.getJSONObject(i)

                        // getLong throws when player_id is missing or not numeric, so that entry
                        // is dropped; the two optString fields fall back to an empty string
                        // instead.
                        profileSimpleInfo.playerId = jsonObject.getLong("player_id")
                        profileSimpleInfo.playerName = jsonObject.optString("profile_name")
                        profileSimpleInfo.playerImageUrl = jsonObject.optString("profile_img")
                        profileSimpleInfoList.add(profileSimpleInfo)
                    } catch (e: Exception) {
                        LoggerImpl.w("invaild profile info. : $profileDataJSONArray")
                    }
                }
            }
        }
        val result = AuthV4Network.toResultAPI(getPlayer.response)
        callback(result, profileSimpleInfoList)
    }
}
