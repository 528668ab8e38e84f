/*
 * Receives the profile list from a profile query. On success it copies the name and image URL from
 * the entry whose playerId matches the local player into the player info, then persists and
 * publishes it. In every case the listener is called on the main looper with the original result
 * and list, so failures and lists with no match still reach the caller.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class GetProfileCallback(private val localPlayerInfo: AuthV4.PlayerInfo,
                                  private val fApiName: String,
                                  private val listener: AuthV4.AuthV4GetProfileListener) : (ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit {

    override fun invoke(resultApi: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        if (resultApi.isSuccess && profileInfoList != null) {
            // check playerId
            for (profileInfo in profileInfoList) {
                val playerId = profileInfo.playerId
                if (localPlayerInfo.playerId == playerId) {
                    localPlayerInfo.playerName = profileInfo.playerName
                    localPlayerInfo.playerImageUrl = profileInfo.playerImageUrl

                    val serializePlayerInfo = localPlayerInfo.serialize()
                    // Only a non-null serialization is stored and published; otherwise the
                    // in-memory object is changed but not saved.
                    if (serializePlayerInfo != null) {
                        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, serializePlayerInfo)
                        Property.INSTANCE.writeProperties()

                        AuthV4Impl.playerInfo = localPlayerInfo
                    }
                    break
                }
            }
        }

        AuthV4Impl.mainLooperHandler.post(object : Runnable {
            override fun run() {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                listener.onAuthV4GetProfile(resultApi, profileInfoList)
            }
        })
    }
}
