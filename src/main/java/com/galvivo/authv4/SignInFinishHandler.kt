/*
 * Callback run when an AddSetInfo request completes. On success, it adds the player's id to the
 * stored JSON object under AGREEMENT_SENT_PLAYER_LIST, sets AGREEMENT_IS_SENT to "true" and writes
 * the properties. On failure nothing is stored.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import org.json.JSONObject

internal class SignInFinishHandler(
    val playerInfo: AuthV4.PlayerInfo
) : Function2<ResultAPI, AddSetInfo, Unit> {
    override fun invoke(resultApi: ResultAPI, addSetInfo: AddSetInfo) {
        if (resultApi.isSuccess) {
            val sentPlayerData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
            var sentPlayerObject: JSONObject
            try {
                // Null or blank stored data starts a new object; otherwise the stored text is
                // parsed as JSON.
                if (sentPlayerData == null || sentPlayerData.isBlank()) {
                    sentPlayerObject = JSONObject()
                } else {
                    sentPlayerObject = JSONObject(sentPlayerData)
                }
                // The id is a key with an empty value, so the object acts as a set: stored
                // {"100":""} with player 200 becomes {"100":"","200":""}, and a repeated id is
                // overwritten rather than duplicated.
                sentPlayerObject.put(playerInfo.playerId.toString(), "")
            } catch (ignore: Exception) {
                // Unparsable stored text resets the list to an empty object, and the current
                // player's id is not added in that case.
                sentPlayerObject = JSONObject()
            }
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "true")
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, sentPlayerObject.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}
