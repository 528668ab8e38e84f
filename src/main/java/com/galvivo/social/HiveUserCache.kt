package com.galvivo.social

import com.galvivo.SocialHive

/**
 * Profiles seen in this run, by vid, so that vid-to-uid look-ups can skip the login-center
 * round-trip. Profiles without a vid are not kept.
 */
object HiveUserCache {
    private val profilesByVid = HashMap<String, SocialHive.ProfileHive>()

    @Synchronized
    fun getProfileByVID(vid: String): SocialHive.ProfileHive? = profilesByVid[vid]

    @Synchronized
    fun addProfile(profile: SocialHive.ProfileHive) {
        val vid = profile.vid
        if (!vid.isNullOrBlank()) profilesByVid[vid] = profile
    }

    @Synchronized
    fun addProfiles(profiles: List<SocialHive.ProfileHive>) {
        profiles.forEach { addProfile(it) }
    }

    @Synchronized
    fun clear() = profilesByVid.clear()
}
