/*
 * Completes a my-profile request. If the first step failed, it reports that step's error message.
 * Otherwise it looks up the profile's uid, copies the returned picture and name onto it, caches it
 * and reports it as a one-item list. A null profile gives a my-profile failure even when the
 * lookup succeeds.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

class GetMyProfileExCallback(private val listener: SocialHive.ProfileListener) : (ResultAPI, UserMeEx, SocialHive.ProfileHive?) -> Unit {
    override fun invoke(result: ResultAPI, userMeEx: UserMeEx, hive: SocialHive.ProfileHive?) {
        if (result.isFailure) {
            listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, userMeEx.response.errorMsg), null)
            return
        }


        // uid_list 를 user.get 요청해야 함
        val uidList = ArrayList<String?>()
        // The lookup always gets a one-element list, which holds null when hive is null.
        uidList.add(hive?.uid)

        HiveGraph.profileGetUserEx(uidList) { result, resultMsg, hiveProfileGet ->
            if (result != 0) {
                // On lookup failure the message comes from the lookup's response.
                listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, resultMsg.response.errorMsg), null)
            } else {
                for (response in hiveProfileGet) {
                    if (hive?.uid.equals(response.userId)) {
                        hive?.picture = response.profileImg
                        hive?.userName = response.profileName
                    }
                }

                if (hive != null) {
                    val profileHiveList = arrayListOf(hive)

                    // The profile is added to the cache after the lookup's picture and name have
                    // been copied onto it.
                    HiveUserCache.addProfile(hive)

                    listener.onProfile(ResultAPI(), profileHiveList)
                } else {
                    listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, ""), null)
                }

            }
        }
    }
}
