package com.galvivo.authv4

/**
 * Keys of the v4 sign-in values kept in the property file (base.Property). DID is kept apart from
 * the v1 AuthKeys.DID: callers pick one by the sign-in version in use.
 */
object AuthV4Keys {
    const val AGREEMENT_AGREED_DATA: String = "authv4.agreement_agreed_data"
    const val AGREEMENT_AGREED_EVER: String = "authv4.agreement_agreed_ever"
    const val AGREEMENT_IS_SENT: String = "authv4.agreement_is_sent"
    const val AGREEMENT_IS_SENT_BEFORE_LOGIN: String = "authv4.agreement_is_sent_before_login"
    const val AGREEMENT_REVIEW_URL: String = "authv4.agreement_review_url"
    const val AGREEMENT_SENT_PLAYER_LIST: String = "authv4.agreement_sent_player_list"
    const val DID: String = "authv4.did"
    const val HIVE_MEMBER_SESSION: String = "authv4.hive_member_session"
    const val HIVE_PROFILE_IMG: String = "authv4.hive_profile_img"
    const val HIVE_PROFILE_NAME: String = "authv4.hive_profile_name"
    const val HIVE_SESSION: String = "authv4.hive_session"
    const val HIVE_UID: String = "authv4.hive_uid"
    const val PLAYER_INFO_SERIALIZE: String = "authv4.player_info_serialize"
    const val DOWNLOAD_CHECK_APP_VERSION: String = "authv4.download_check_app_version"
    const val DEVICE_SNAPSHOT: String = "authv4.device_snapshot"
}
