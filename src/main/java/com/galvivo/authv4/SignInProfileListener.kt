/*
 * Completes a sign-in once the profile lookup returns. A profile for the same player updates the
 * player's name and image, which are then persisted and published to AuthV4Impl. Push, promotion
 * and analytics are then told of the login. The result reaches the listener on the main looper,
 * after a GDPR check only when the player has a HIVE provider.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle

class SignInProfileListener(
    val playerInfo: AuthV4.PlayerInfo,
    val fApiName: String,
    val result: ResultAPI,
    val listener: AuthV4.AuthV4SignInListener?
) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(
        getProfileResult: ResultAPI,
        profileInfoList: ArrayList<AuthV4.ProfileInfo>?
    ) {
        if (getProfileResult.isSuccess && profileInfoList != null) {
            val info = profileInfoList[0]
            // A profile for a different player is ignored, leaving the stored player info
            // unchanged.
            if (playerInfo.playerId == info.playerId) {
                playerInfo.playerName = info.playerName
                playerInfo.playerImageUrl = info.playerImageUrl
                val serialized = playerInfo.serialize()
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, serialized)
                Property.INSTANCE.writeProperties()
                AuthV4Impl.playerInfo = playerInfo
            }
        }

        PushImpl.onLogin()
        PromotionImpl.setLoggedIn(true)

        AnalyticsImpl.setCustomUserId(playerInfo.playerId.toString())

        // Without a HIVE provider the GDPR check is skipped, but delivery still goes through the
        // same runnable.
        if (playerInfo.providerInfoData[AuthV4.ProviderType.HIVE] != null) {
            AuthV4Impl.checkGDPRAgreement(this.playerInfo, GdprCheckCallback(this))
        } else {
            AuthV4Impl.mainLooperHandler.post(GdprCheckRunnable(GdprCheckCallback(this)))
        }

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        AnalyticsImpl.activateConCurrentUserLog()
        HiveLifecycle.onSignIn(AuthV4Impl.getAccountV4())
    }

}
