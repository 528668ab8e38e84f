package com.galvivo.social

/**
 * Property keys of the social area. PEPPERMINT_GUEST is also the field of the guest-login answer
 * that carries the guest session.
 */
object SocialKeys {
    // 허브(Hub) 로그인으로 얻은 사용자 uid 와 세션 토큰. AuthNetwork.login/update 가 읽는다.
    const val UID = "social.uid"
    const val UID_SESSION_TOKEN = "social.uid_session_token"

    // 소셜 웹 페이지에 쿠키로 전달되는 회원 세션
    const val PEPPERMINT = "peppermint"

    // 게스트 로그인 세션과 그 세션을 얻은 uid
    const val PEPPERMINT_GUEST = "peppermint_guest"
    const val PEPPERMINT_GUEST_UID = "peppermint_guest_uid"

    // 마지막으로 메시지를 보낸 대상 목록
    const val SOCIAL_MESSAGE_WRITE_UID_LIST = "social.message_write_uid_list"
    const val SOCIAL_MESSAGE_WRITE_VID_LIST = "social.message_write_vid_list"
}
