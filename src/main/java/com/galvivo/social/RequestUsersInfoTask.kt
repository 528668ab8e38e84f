/*
 * Resolves an array of VIDs into profiles. Cached profiles are used first, and the login center is
 * asked for uids of the rest. Users info is then requested for every uid, and a background thread
 * fetches profile pages to fill in the picture and name. mVidLists holds the VIDs that are still
 * unresolved through every stage, and cacheProfileMap maps uid to VID. Each failure reports once
 * with a null list; success reports the matched profiles plus a placeholder for each unresolved
 * VID.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

internal class RequestUsersInfoTask(
    private val vidLists: Array<String>,
    private val listener: SocialHive.ProfileListener?,
) : Runnable {

    override fun run() {
        val mVidLists = ArrayList(vidLists.toMutableList())     // 요청 API 검색을 위한 목록이다.
        val cacheProfileMap: ArrayMap<String, String> = ArrayMap() // UID 값 매칭을 위한 MAP

        // 가능한 경우 전달 받은 VID 값에 따라 이미 처리한 VID 목록에 대한 UID 를 획득한다.
        vidLists.forEach { v ->
            HiveUserCache.getProfileByVID(v)?.let { p ->
                mVidLists.remove(v) // 이미 처리 가능한 프로필은 삭제한다.
                // Keyed by uid, so two VIDs whose cached profiles share a uid keep only the later
                // VID.
                cacheProfileMap[p.uid] = v
            }
        }

        // The login center is only asked about cache misses; if every VID was cached, this step is
        // skipped.
        if (mVidLists.isNotEmpty()) {
            // VID 값에 대한 UID 검색을 요청한다.
            val uidList = AuthNetwork.LoginCenter.getUid(mVidLists).request()
            // request() returns its result directly, so a failed lookup answers the listener and
            // stops here, before users info is asked.
            if (uidList.response.isSuccess.not()) {
                listener?.onProfile(
                    ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        uidList.response.error
                    ), null)
                return
            }

            // UID 획득에 성공하였으면 SOCIAL 요청 목록 VID 와 Pair 전달 결과 목록을 이용해서 VID 와 UID 값을 이용해서 매핑한다.
            if (mVidLists.size != uidList.response.uidList.size) {
                listener?.onProfile(
                    ResultAPI(ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                        "Request vidLists has not vaild vid"), null)
                return
            }

            // Mapping
            repeat(uidList.response.uidList.size) { i ->
                val uid = uidList.response.uidList[i]
                val vid = mVidLists[i]

                // Pairs by index, so the response order must match the request order. A blank or
                // "0" uid is left out of the map, so its VID stays in mVidLists and ends up as a
                // null-uid placeholder.
                if (uid.isNotBlank() && uid != "0") cacheProfileMap[uid] = vid
            }
        }

        // UID 목록을 이용해서 Social UsersInfo 정보를 요청한다.
        HiveGraph.usersInfo(cacheProfileMap.keys) { res, result, resultLists ->
            if (res.isFailure) {
                listener?.onProfile(
                    ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        result.response.errorMsg
                    ), null)
                return@usersInfo
            } else if (resultLists.size != cacheProfileMap.size) {
                // Every uid in the map must come back as exactly one users-info entry; any other
                // count ends the request.
                listener?.onProfile(
                    ResultAPI(ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        "Response profile does not match vid count"
                    ), null)
                return@usersInfo
            }

            // UserInfo 획득에 성공하였으면 Profile API Param 측정.
            val profileHiveLists = ArrayList<SocialHive.ProfileHive>()
            // Ceiling division of uids by page size: with a page size of 10, 25 uids give 3 pages,
            // 20 give 2, 7 give 1 and 0 give none.
            val profileListPages =
                if (cacheProfileMap.size > 0)
                    if (cacheProfileMap.size > SocialHiveImpl.profileListPageSize)
                        if (cacheProfileMap.size % SocialHiveImpl.profileListPageSize == 0)
                            cacheProfileMap.size / SocialHiveImpl.profileListPageSize
                        else cacheProfileMap.size / SocialHiveImpl.profileListPageSize + 1
                    else 1
                else 0

            // The page requests, cache update and final answer run off the calling thread, after
            // run has returned.
            Thread {
                for (i in 0 until profileListPages) {
                    // 호출할 UID 목록 파라미터
                    val uidListParam = SocialHiveImpl.getPagedUidList(
                        cacheProfileMap.keys.toTypedArray(), i, SocialHiveImpl.profileListPageSize)

                    // A page whose resultCode is not 0 is skipped, so its VIDs stay in mVidLists.
                    HiveGraph.profileGetUser(uidListParam) { res2, result2, resultLists2 ->
                        if (result2.response.resultCode != 0) return@profileGetUser

                        resultLists2.forEach { p ->
                            resultLists.forEach { up ->
                                if (up.uid == p.userId) {
                                    // Copies the page's image and name onto the users-info entry
                                    // and restores the VID that the map holds for its uid.
                                    up.picture = p.profileImg
                                    up.userName = p.profileName
                                    up.vid = cacheProfileMap[up.uid]
                                    profileHiveLists.add(up)

                                    // Removing the VID keeps it out of the null-uid placeholders
                                    // added after the loop.
                                    mVidLists.remove(up.vid)
                                }
                            }
                        }
                    }
                }

                // VID 에 해당하는 Profile 캐싱에 추가한다.
                HiveUserCache.addProfiles(profileHiveLists)

                // 남은 무효 목록을 추가한다.
                if (mVidLists.isNotEmpty()) {
                    // Each VID left here got no uid or no profile, and is reported with uid null.
                    mVidLists.forEach { v ->
                        profileHiveLists.add(SocialHive.ProfileHive().apply {
                            vid = v
                            uid = null
                        })
                    }
                }

                // This path always answers with a default ResultAPI(), even when some pages were
                // skipped.
                listener?.onProfile(ResultAPI(), profileHiveLists)
            }.start()
        }
    }
}
