/*
 * Handles the reply to a friends-list fetch. On success it collects each profile's uid, asks the
 * login center for the matching vids, writes them onto the profiles, caches the list and then
 * reports it to the listener. Failures are reported with a null list, except when applying the
 * vids throws, which still hands back the list.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

class GetFriendsCallback(private val listener: SocialHive.ProfileListener) : (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit {
    override fun invoke(result: ResultAPI, profileHiveList: ArrayList<SocialHive.ProfileHive>) {
        if (result.isSuccess) {
            try {
                val uidList = ArrayList<String>()
                for (profileHive in profileHiveList) {
                    // A null uid becomes an empty string rather than being skipped, so uidList
                    // keeps one entry per profile and the vid at index idx lines up with
                    // profileHiveList[idx].
                    uidList.add(profileHive.uid ?: "")
                }

                // UID로 목록을 VID 목록으로 변환
                AuthNetwork.LoginCenter.getVid(uidList).request { getVid ->
                    if (getVid.response.isSuccess) {
                        try {
                            val profileCount = uidList.count()
                            val vidCount = getVid.response.vidList.size

                            // Vids are matched by position only. With 3 profiles and 3 vids, each
                            // profile gets its own vid. If only 2 vids come back, none is
                            // assigned, but the list is still cached and reported as a success.
                            if (profileCount == vidCount) { // 실제로 결과가 오게 되면 같을 것으로 예상되지만 혹시 다를 경우 체크
                                for (idx in 0 until vidCount) {
                                    profileHiveList[idx].vid = getVid.response.vidList[idx]
                                }
                            }

                            // 사용자 정보 캐쉬 추가
                            HiveUserCache.addProfiles(profileHiveList)

                            listener.onProfile(result, profileHiveList)
                        } catch (e: Exception) {
                            e.printStackTrace()

                            // The list passed here may already hold some vids written before the
                            // exception.
                            val resApi = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "")

                            listener.onProfile(resApi, profileHiveList)
                        }
                    } else {
                        val resApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")

                        listener.onProfile(resApi, null)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()

                listener.onProfile(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null)
            }
        } else {
            val resApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")

            listener.onProfile(result, null)
        }
    }
}
