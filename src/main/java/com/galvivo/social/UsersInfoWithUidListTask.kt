/*
 * Loads profiles for a list of uids in two stages and returns them through listener.onProfile.
 * Every uid is first added to uidToVidMap with an empty value, and the map's keys, including any
 * entries it already held, go to HiveGraph.usersInfo. On success, a background thread requests
 * profile details page by page via HiveGraph.profileGetUserEx. It copies the picture and name onto
 * matching ProfileHive entries, caches those, and appends a bare ProfileHive for each requested
 * uid that got no details.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.prilerex.hiveprotocol.socialapi.UsersInfo
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl

internal class UsersInfoWithUidListTask(
    private val uidLists: Array<String>,
    private val uidToVidMap: ArrayMap<String, String>,
    private val listener: SocialHive.ProfileListener?
) :
    Runnable {
    override fun run() {
        val uidList = ArrayList(uidLists.toMutableList())

        // put overwrites any existing value with an empty string, and duplicate uids collapse into
        // one key, so the key set can be smaller than uidLists.
        uidLists?.forEach {
            uidToVidMap.put(it, "")
        }

        val set = uidToVidMap.keys

        HiveGraph.usersInfo(set) usersInfo@{ result: ResultAPI, usersInfo: UsersInfo, profileHiveList: ArrayList<SocialHive.ProfileHive> ->
            if (result.isFailure) {
                listener?.onProfile(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        usersInfo.response.errorMsg
                    ), null
                )
                return@usersInfo
            }

            // The usersInfo result must have one profile per map key. For example, 5 keys and 4
            // profiles fail with INVALID_PARAM and no profiles.
            if (profileHiveList.size != uidToVidMap.size) {
                listener?.onProfile(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        "Response profile does not match vid count"
                    ), null
                )
                return@usersInfo
            }

            val resultProfileLists = ArrayList<SocialHive.ProfileHive>()

            // Example: with a page size of 10, 25 keys give 3 pages and 20 keys give 2. Exactly 10 keys
            // give 1 page.
            val uidListPages = SocialHiveImpl.getPageCount(uidToVidMap.size)

            LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidToVidMap.size : ${uidToVidMap.size}")
            LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidListPages : $uidListPages")

            Thread(object : Runnable {
                override fun run() {
                    // Each page re-reads the map keys, and getPagedUidList picks the slice for
                    // pageCnt at profileListPageSize.
                    for (pageCnt in 0 until uidListPages) {
                        LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, pageCnt : $pageCnt")
                        val targetUidList = SocialHiveImpl.getPagedUidList(
                            uidToVidMap.keys.toTypedArray(),
                            pageCnt, SocialHiveImpl.profileListPageSize
                        )

                        LoggerImpl.vL("[SocialHiveImpl] requestUsersInfoWithUidList, targetUidList.size : ${targetUidList.size}")

                        HiveGraph.profileGetUserEx(targetUidList) { resultCode: Int, profileGetUserResponse: ProfileGetUser, profileGetUserList: ArrayList<SocialHive.ProfileGetUser> ->
                            if (resultCode == 0) {
                                for (userInfo in profileGetUserList) {
                                    for (profile in profileHiveList) {
                                        // A profile matched on any page is added to the result,
                                        // and its uid is removed from uidList. A nonzero
                                        // resultCode leaves that page's uids in uidList.
                                        if (profile.uid.equals(userInfo.userId)) {
                                            profile.picture = userInfo.profileImg
                                            profile.userName = userInfo.profileName
                                            resultProfileLists.add(profile)
                                            uidList.remove(profile.uid)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only profiles that received details are cached; the placeholders added next
                    // are not.
                    HiveUserCache.addProfiles(resultProfileLists)

                    //새로운 프로파일
                    if (uidList.isNotEmpty()) {
                        for (uid in uidList) {
                            val profileHive = SocialHive.ProfileHive()
                            profileHive.uid = uid
                            resultProfileLists.add(profileHive)
                        }
                    }

                    // The listener gets a success ResultAPI whatever the page results were. If
                    // every page failed, the list holds only uid-only placeholders.
                    listener?.onProfile(ResultAPI(), resultProfileLists)
                }
            }).start()
        }
    }
}
