/*
 * Gathers the stored key names and two value sets as compile-time constants, so each use is
 * inlined as the plain string; changing a string means values already kept under the old string
 * are no longer reached through that constant. The keys fall into groups by prefix: account,
 * agreement, didcheck, guest, permission and session.
 */
package com.galvivo.auth

/**
 * Keys of the v1 sign-in values kept in the property file (base.Property), and the values some of
 * them take. Each key is the name in lower case under "auth."; the v4 keys (AuthV4Keys) live under
 * "authv4." so that both sets can stand in one file.
 */
object AuthKeys {
    /**
     * The account keys have guest twins at GUEST_SESSION_KEY, GUEST_VID and GUEST_VID_TYPE with
     * the same suffixes, so a session key, vid and vid type can be kept for each kind of account
     * side by side.
     */
    const val ACCOUNT_SESSION_KEY: String = "auth.account_session_key"
    const val ACCOUNT_VID: String = "auth.account_vid"
    const val ACCOUNT_VID_TYPE: String = "auth.account_vid_type"
    const val AGREEMENT_COUNTRY_VERSION_WITH_VID: String = "auth.agreement_country_version_with_vid"
    const val AGREEMENT_EX_SCHEME_DATA: String = "auth.agreement_ex_scheme_data"
    const val AGREEMENT_EX_STATE: String = "auth.agreement_ex_state"
    const val AGREEMENT_LOG_PROPERTY: String = "auth.agreement_log_property"
    const val AGREEMENT_PRIVACY_STATE: String = "auth.agreement_privacy_state"
    const val AGREEMENT_SCHEME_DATA: String = "auth.agreement_scheme_data"
    const val AGREEMENT_VERSION: String = "auth.agreement_version"
    const val DID: String = "auth.did"
    /**
     * Every DIDCHECK_ key, through DIDCHECK_ZONE, is auth.didcheck_ followed by the rest of its
     * constant name in lower case.
     */
    const val DIDCHECK_ADVERTISING_ID: String = "auth.didcheck_advertising_id"
    const val DIDCHECK_ANDROID_ID: String = "auth.didcheck_android_id"
    const val DIDCHECK_APP_VERSION: String = "auth.didcheck_app_version"
    const val DIDCHECK_COUNTRY: String = "auth.didcheck_country"
    const val DIDCHECK_DEVICE_ID: String = "auth.didcheck_device_id"
    const val DIDCHECK_DEVICE_MODEL: String = "auth.didcheck_device_model"
    const val DIDCHECK_DID: String = "auth.didcheck_did"
    const val DIDCHECK_EMULATOR: String = "auth.didcheck_emulator"
    const val DIDCHECK_GAME_LANGUAGE: String = "auth.didcheck_game_language"
    const val DIDCHECK_IS_ROOTING: String = "auth.didcheck_is_rooting"
    const val DIDCHECK_LANGUAGE: String = "auth.didcheck_language"
    const val DIDCHECK_MDN: String = "auth.didcheck_mdn"
    const val DIDCHECK_OS_API_LEVEL: String = "auth.didcheck_os_api_level"
    const val DIDCHECK_OS_VERSION: String = "auth.didcheck_os_version"
    const val DIDCHECK_ZONE: String = "auth.didcheck_zone"
    const val DOWNLOAD_CHECK_APP_VERSION: String = "auth.download_check_app_version"
    const val GUEST_SESSION_KEY: String = "auth.guest_session_key"
    const val GUEST_VID: String = "auth.guest_vid"
    const val GUEST_VID_TYPE: String = "auth.guest_vid_type"
    /**
     * Unlike the other keys, this string is auth.referrer, not auth.install_referrer, so a search
     * by the constant's name in lower case won't find the stored entry.
     */
    const val INSTALL_REFERRER: String = "auth.referrer"
    const val IS_CHECKED_PERMISSION: String = "auth.is_checked_permission"
    const val IS_SENT_REFERRER: String = "auth.is_sent_referrer"
    const val MIGRATION_COMPLETION: String = "auth.migration_completion"
    const val PERMISSION_VIEW_DATA_SHOWN: String = "auth.permission_view_data_shown"
    const val PERMISSION_VIEW_PAGE_SHOWN: String = "auth.permission_view_page_shown"
    const val SESSION_DATA: String = "auth.session_data"
    const val SESSION_LAST_SEND_TIME: String = "auth.session_last_send_time"
    const val SESSION_LAST_SESSION: String = "auth.session_last_session"
    const val SESSION_LAST_STOP_TIME: String = "auth.session_last_stop_time"
    const val SESSION_LIMIT_NUM: String = "auth.session_limit_num"
    const val SESSION_LIMIT_TIME: String = "auth.session_limit_time"

    // values of AGREEMENT_PRIVACY_STATE
    const val AGREEMENT_PRIVACY_VALUE_AGREE: String = "agree"
    /**
     * Equal to AGREEMENT_LOG_VALUE_COMPLETED, so a stored "completed" matches either constant;
     * only the key it was read from tells them apart.
     */
    const val AGREEMENT_PRIVACY_VALUE_COMPLETED: String = "completed"

    // values of AGREEMENT_LOG_PROPERTY
    const val AGREEMENT_LOG_VALUE_SENDING: String = "sending"
    const val AGREEMENT_LOG_VALUE_COMPLETED: String = "completed"
}
