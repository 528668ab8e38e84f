package com.galvivo.social

import androidx.collection.ArrayMap
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

/**
 * VID 목록에 대한 uid 값 정보를 요청하는 task.
 */
internal class GetProfilesTask(private val vidLists: Array<String>,
                               private val listener: SocialHive.ProfileListener?) : Runnable {

    //region Runnable Implements
    override fun run() {
        // Working copy of the requested VIDs. Each VID is removed once it resolves, and any left
        // over is returned as a profile with a null uid.
        val mVidLists = ArrayList(vidLists.toMutableList())     // 요청 API 검색을 위한 목록이다.
        val cacheProfileMap: ArrayMap<String, String> = ArrayMap() // UID 값 매칭을 위한 MAP

        // 가능한 경우 전달 받은 VID 값에 따라 이미 처리한 VID 목록에 대한 UID 를 획득한다.
        vidLists.forEach { v ->
            HiveUserCache.getProfileByVID(v)?.let { p ->
                mVidLists.remove(v) // 이미 처리 가능한 프로필은 삭제한다.
                // Keyed by uid, so two VIDs with the same uid keep only the later one.
                cacheProfileMap[p.uid] = v
            }
        }

        // The uid lookup is skipped when every VID was found in the cache.
        if (mVidLists.isNotEmpty()) {
            // VID 값에 대한 UID 검색을 요청한다.
            val uidList = AuthNetwork.LoginCenter.getUid(mVidLists).request()
            if (uidList.response.isSuccess.not()) {
                this@GetProfilesTask.listener?.onProfile(
                    ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        uidList.response.error
                    ), null)
                return
            }

            // UID 획득에 성공하였으면 SOCIAL 요청 목록 VID 와 Pair 전달 결과 목록을 이용해서 VID 와 UID 값을 이용해서 매핑한다.
            if (mVidLists.size != uidList.response.uidList.size) {
                this@GetProfilesTask.listener?.onProfile(
                    ResultAPI(ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                        "Request vidLists has not vaild vid"), null)
                return
            }

            // Mapping
            repeat(uidList.response.uidList.size) { i ->
                val uid = uidList.response.uidList[i]
                // Mapping is by position: uidList[i] belongs to mVidLists[i], which is why the
                // sizes must match above.
                val vid = mVidLists[i]

                // A blank or "0" uid is not mapped, so that VID stays in mVidLists and ends up as
                // a null-uid entry.
                if (uid.isNotBlank() && uid != "0") cacheProfileMap[uid] = vid
            }
        }

        // UID 목록을 이용해서 Social Profile 정보를 요청한다.
        HiveGraph.users(cacheProfileMap.keys) { res, result, resultLists ->
            if (res.isFailure) {
                this@GetProfilesTask.listener?.onProfile(
                    ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        result.response.errorMsg
                    ), null)
                return@users
            } else if (resultLists.size != cacheProfileMap.size) {
                // Every uid key must come back as exactly one profile, or the whole request fails.
                this@GetProfilesTask.listener?.onProfile(
                    ResultAPI(ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                        "Response profile does not match vid count"
                    ), null)
                return@users
            }

            val profileHiveLists = ArrayList<SocialHive.ProfileHive>()
            resultLists.forEach { p ->
                p.vid = cacheProfileMap[p.uid]
                profileHiveLists.add(p)

                mVidLists.remove(p.vid)
            }

            // VID 에 해당하는 Profile 캐싱에 추가한다.
            HiveUserCache.addProfiles(profileHiveLists)

            // 남은 무효 목록을 추가한다.
            if (mVidLists.isNotEmpty()) {
                // Added after the cache update, so null-uid entries are never cached.
                mVidLists.forEach { v ->
                    profileHiveLists.add(SocialHive.ProfileHive().apply {
                        vid = v
                        uid = null
                    })
                }
            }

            this@GetProfilesTask.listener?.onProfile(ResultAPI(), profileHiveLists)
        }
    }
    //endregion
}
