/*
 * Does the same uid-to-vid step as the plain friends callback, but on a new thread and with a
 * blocking vid lookup. It then fetches names and pictures page by page and copies them onto the
 * matching profiles. The caller returns as soon as the thread starts, and the listener is called
 * from that background thread. A failed vid lookup, an exception while applying vids, or any
 * failed page ends the run with an error report. Otherwise the updated list is reported once,
 * after all pages.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthNetwork

class GetFriendsExCallback(private val listener: SocialHive.ProfileListener) : (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit {
    override fun invoke(result: ResultAPI, profileHiveList: ArrayList<SocialHive.ProfileHive>) {
        if (result.isSuccess) {
            try {
                val uidList = ArrayList<String>()
                for (profileHive in profileHiveList) {
                    uidList.add(profileHive.uid ?: "")
                }

                Thread {
                    // UID로 목록을 VID 목록으로 변환
                    val resVidList = AuthNetwork.LoginCenter.getVid(uidList).request()

                    // The vid lookup is called with request() and no callback, and its returned
                    // value is read here, so this thread waits for the reply before going on.
                    if (resVidList.response.isSuccess) {
                        try {
                            val profileCount = uidList.count()
                            val vidCount = resVidList.response.vidList.size

                            if (profileCount == vidCount) { // 실제로 결과가 오게 되면 같을 것으로 예상되지만 혹시 다를 경우 체크
                                for (idx in 0 until vidCount) {
                                    profileHiveList[idx].vid = resVidList.response.vidList[idx]
                                }
                            }

                            // 사용자 정보 캐쉬 추가
                            HiveUserCache.addProfiles(profileHiveList)
                        } catch (e: Exception) {
                            e.printStackTrace()

                            val resApi = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "")

                            listener.onProfile(resApi, profileHiveList)
                            // Reported: the success report after the paging must not follow.
                            return@Thread
                        }
                    } else {
                        val resApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")

                        listener.onProfile(resApi, null)
                        return@Thread
                    }
                    // The pages are cut from the list as it stands here; the look-ups below
                    // remove matched uids from uidList.
                    val pagedUids = uidList.toTypedArray()

                    // One page, or size / page size rounded up when the list exceeds one page. With
                    // 250 profiles and a page size of 100, that is 3 pages. An empty or short
                    // list gives 1 page.
                    val uidListPages = SocialHiveImpl.getPageCount(profileHiveList.size) // 페이지 개수

                    LoggerImpl.i("[SocialHiveImpl] getFriendsEx, uidToVidMap.size : ${profileHiveList.size}")
                    LoggerImpl.i("[SocialHiveImpl] getFriendsEx, uidListPages : $uidListPages")

                    // Any page whose lookup returns a non-zero result sets this flag. Later pages
                    // still run, and the single check after the loop turns one failed page into a
                    // failure for the whole list.
                    var pageFailed = false

                    for (pageCnt in 0 until uidListPages) {
                        LoggerImpl.i("[SocialHiveImpl] getFriendsEx, pageCnt : $pageCnt")

                        val uidListPerPages = SocialHiveImpl.getPagedUidList(pagedUids, pageCnt, SocialHiveImpl.profileListPageSize)

                        LoggerImpl.vL("[SocialHiveImpl] getFriendsEx, targetUidList.size : ${uidListPerPages.size}")

                        HiveGraph.profileGetUserEx(uidListPerPages) { result, resultMsg, hiveProfileGet ->
                            if (result != 0) {
                                pageFailed = true
                            } else {
                                // Each returned profile is compared by uid with every profile in
                                // the list, so all profiles sharing a uid get the same picture and
                                // name. Profiles with no match keep what they had.
                                for (response in hiveProfileGet) {
                                    for (profileHive in profileHiveList) {
                                        if (profileHive.uid.equals(response.userId)) {
                                            profileHive.picture = response.profileImg
                                            profileHive.userName = response.profileName

                                            uidList.remove(profileHive.uid)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Profiles from pages that succeeded keep their new names and pictures, but
                    // the listener receives null instead of the list.
                    if (pageFailed) {
                        listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null)
                        return@Thread
                    }

                    // Reached only when the vid step and every page succeeded.
                    listener?.onProfile(ResultAPI(), profileHiveList)
                }.start()
            } catch (e: Throwable) {
                // This catch covers only the work on the calling thread, which is collecting uids
                // and starting the thread. Anything thrown inside the thread body does not reach
                // it.
                e.printStackTrace()

                listener.onProfile(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null)
            }
        } else {
            val resApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")

            listener.onProfile(result, null)
        }
    }
}
