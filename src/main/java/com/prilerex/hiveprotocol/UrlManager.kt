/*
 * Builds each endpoint URL by joining one base with a fixed path, where base() checks the mirror
 * setting and falls back to zoneBase(). The nested objects only supply paths to url(), so every
 * getter reads Configuration again and no URL is stored. getMirrorUrl goes the other way: it keeps
 * the path and query of a finished URL and swaps its scheme and host for the mirror's.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration

/**
 * Every platform URL, as base + path. The base is core Configuration.mirrorUrl when it is set
 * (the tests and the example game point it at the server stand-in on this machine); otherwise a
 * per-zone placeholder host under ".invalid", which resolves nowhere, so nothing in this tree
 * names a real host. The values are computed on each read, so a changed zone or mirror applies at
 * once. Each request family keeps its paths in its own nested object.
 */
object UrlManager {

    /**
     * The when has no else branch, so it compiles only while it names every ZoneType; a new zone
     * must get its base here before anything builds.
     */
    private fun zoneBase(): String = when (Configuration.zone) {
        Configuration.ZoneType.REAL -> "https://api.platform.invalid"
        Configuration.ZoneType.SANDBOX -> "https://sandbox-api.platform.invalid"
        Configuration.ZoneType.TEST -> "https://test-api.platform.invalid"
        Configuration.ZoneType.DEV -> "https://dev-api.platform.invalid"
    }

    /**
     * A blank mirror counts as unset. Every trailing slash is trimmed because all paths here begin
     * with "/": a mirror ending in "/" still yields one slash, as mirror + "/analytics/log", not
     * two.
     */
    private fun base(): String = Configuration.mirrorUrl?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: zoneBase()

    /**
     * Nothing checks that path starts with "/"; each path in this object does, and a caller's own
     * path needs the slash too or it runs into the host name.
     */
    fun url(path: String): String = base() + path

    /**
     * The same page on the mirror host, for a page that did not load in time: null when no mirror
     * is set or [url] already is on it.
     */
    fun getMirrorUrl(url: String): String? {
        // Trimmed the same way as base(), so URLs built by url() with the mirror active match the
        // prefix test below and give null.
        val mirror = Configuration.mirrorUrl?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: return null
        // A plain prefix test: a URL on another host whose text happens to begin with the mirror
        // string also counts as already on the mirror.
        if (url.startsWith(mirror)) return null
        // Index just past "://", or 0 when the URL has no scheme, so the host search below then
        // starts at its first character.
        val afterScheme = url.indexOf("://").let { if (it < 0) 0 else it + 3 }
        val pathStart = url.indexOf('/', afterScheme).let { if (it < 0) url.length else it }
        return mirror + url.substring(pathStart)
    }

    /**
     * Paths under /activeuser; Agreement reads agreement and UpdateDid reads updateDid.
     * getAgreement here and Provision.getAgreement are different paths.
     */
    object ActiveUser {
        val download get() = url("/activeuser/download")
        val getAgreement get() = url("/activeuser/get_agreement")
        val getNotice get() = url("/activeuser/get_notice")
        val referrer get() = url("/activeuser/referrer")
        val sessionLog get() = url("/activeuser/session_log")
        val updateDid get() = url("/activeuser/update_did")
        val agreement get() = url("/activeuser/agreement")
    }

    /**
     * Every promotion path carries the v2 segment; the click and log entries are separate
     * endpoints from the pages they count.
     */
    object PromotionV2 {
        val init get() = url("/promotion/v2/init")
        val banner get() = url("/promotion/v2/banner")
        val cpi get() = url("/promotion/v2/cpi")
        val direct get() = url("/promotion/v2/direct")
        val moreGames get() = url("/promotion/v2/more_games")
        val moreGamesClick get() = url("/promotion/v2/more_games_click")
        val newsLogClickBanner get() = url("/promotion/v2/news_log_click_banner")
        val newsLogOpenBanner get() = url("/promotion/v2/news_log_open_banner")
        val review get() = url("/promotion/v2/review")
        val reviewClick get() = url("/promotion/v2/review_click")
        val uaUser get() = url("/promotion/v2/ua_user")
        val videoEnd get() = url("/promotion/v2/video_end")
        val videoClose get() = url("/promotion/v2/video_close")
    }

    // push: token registration with consent, consent of older installs, push opens, FCM sender ids
    object PushV4 {
        val tokens get() = url("/push/v4/tokens")
        val agreementInfo get() = url("/push/v4/agreement_info")
        val opens get() = url("/push/v4/opens")
        val senderId get() = url("/push/v4/sender_id")
    }

    /**
     * Only viewIdp and viewSelectIdp sit under /authv4/web; the other entries are direct API
     * paths.
     */
    object AuthV4 {
        val viewIdp get() = url("/authv4/web/idp")
        val viewSelectIdp get() = url("/authv4/web/select_idp")
        val signIn get() = url("/authv4/signin")
        val signInIdp get() = url("/authv4/signin_idp")
        val signInPlayer get() = url("/authv4/signin_player")
        val connect get() = url("/authv4/connect")
        val disconnect get() = url("/authv4/disconnect")
        val selectIdp get() = url("/authv4/select_idp")
        val idp get() = url("/authv4/idp")
        val blacklist get() = url("/authv4/blacklist")
        val getIdpUid get() = url("/authv4/get_idp_uid")
        val getPolicy get() = url("/authv4/get_policy")
    }

    /**
     * Provision.getAgreement ("/provision/get_agreement") is a different URL from
     * ActiveUser.getAgreement.
     */
    object Provision {
        val addDownload get() = url("/provision/add_download")
        val addSetInfo get() = url("/provision/add_set_info")
        val getAgreement get() = url("/provision/get_agreement")
        val getBlockedCountry get() = url("/provision/get_blocked_country")
        val getMaintenance get() = url("/provision/get_maintenance")
        val integration get() = url("/provision/integration")
    }

    object ProfileApi {
        val getPlayer get() = url("/profile/get_player")
        val upload get() = url("/profile/upload")
        val uploadFile get() = url("/profile/upload_file")
    }

    /**
     * LoginCenter.guestLogin and SocialApi.guestLogin are separate paths, so pick the object for
     * the family being called.
     */
    object LoginCenter {
        val guestLogin get() = url("/logincenter/guest_login")
        val preLogin get() = url("/logincenter/pre_login")
        val login get() = url("/logincenter/login")
        val logout get() = url("/logincenter/logout")
        val update get() = url("/logincenter/update")
        val getVid get() = url("/logincenter/get_vid")
        val getUid get() = url("/logincenter/get_uid")
    }

    object AdultConfirm {
        val adultCheck get() = url("/adultconfirm/check")
    }

    /**
     * Two paths under /membership, one to sign in and one to fetch the session.
     */
    object Membership {
        val login get() = url("/membership/login")
        val getSession get() = url("/membership/get_session")
    }

    object ProfileWeb {
        val view get() = url("/profile/view")
    }

    object LebiWeb {
        val charge get() = url("/lebi/charge")
        val items get() = url("/lebi/items")
        val purchase get() = url("/lebi/purchase")
        val balance get() = url("/lebi/balance")
    }

    /**
     * IapV4 and IapV2 both have market and purchase, but under their own prefixes; the versions
     * are not interchangeable.
     */
    object IapV4 {
        val market get() = url("/iapv4/market")
        val product get() = url("/iapv4/product")
        val purchase get() = url("/iapv4/purchase")
    }

    object IapV2 {
        val market get() = url("/iapv2/market")
        val shop get() = url("/iapv2/shop")
        val purchase get() = url("/iapv2/purchase")
        val purchaseCheck get() = url("/iapv2/purchase_check")
    }

    /**
     * log and concurrent are two endpoints under the same /analytics prefix.
     */
    object Analytics {
        val log get() = url("/analytics/log")
        val concurrent get() = url("/analytics/concurrent")
    }

    object UserEngagement {
        val coupon get() = url("/userengagement/coupon")
    }

    /**
     * Functions rather than properties, but just as fresh: each call rebuilds the URL from the
     * current base.
     */
    object CustomerCenter {
        fun getInquiry(): String = url("/customer/chatbot_inquiry")
    }

    /**
     * Two web pages, cafe and inquiry; SocialWeb.getInquiry points at "/social/inquiry", not the
     * chatbot path in CustomerCenter.
     */
    object SocialWeb {
        fun getCafe(): String = url("/social/cafe")
        fun getInquiry(): String = url("/social/inquiry")
    }

    // social: profiles, guest and save data (socialapi), friends and messages (socialfriendapi)
    object SocialApi {
        val userMe get() = url("/socialapi/user/me")
        val userMeEx get() = url("/socialapi/user/me_ex")
        val userModify get() = url("/socialapi/user/modify")
        val userMeNotification get() = url("/socialapi/user/me_notification")
        val users get() = url("/socialapi/users")
        val usersInfo get() = url("/socialapi/users/info")
        val profileGetUser get() = url("/socialapi/profile/get_user")
        val guestLogin get() = url("/socialapi/guest/login")
        val guestGenerate get() = url("/socialapi/guest/generate")
        val guestKey get() = url("/socialapi/guest/key")
        val guestStatusSaveData get() = url("/socialapi/guest/status_save_data")
        val saveDataUpload get() = url("/socialapi/save_data/upload")
        val saveDataDownload get() = url("/socialapi/save_data/download")
        val saveDataDelete get() = url("/socialapi/save_data/delete")
        val uploadImage get() = url("/socialapi/image/upload")
        val wallWrite get() = url("/socialapi/wall/write")
        val deviceUsePgs get() = url("/socialapi/device/use_pgs")
        val deviceRegistered get() = url("/socialapi/device/registered")
        val socialConnect get() = url("/socialapi/social/connect")
        val undefinedRequest get() = url("/socialapi/undefined")
    }

    object SocialFriendApi {
        val friendsAll get() = url("/socialfriendapi/friends/all")
        /**
         * Each Ex entry is its plain counterpart moved under "/v2", for example
         * "/socialfriendapi/v2/friends/all".
         */
        val friendsAllEx get() = url("/socialfriendapi/v2/friends/all")
        val friendsInGame get() = url("/socialfriendapi/friends/in_game")
        val friendsInGameEx get() = url("/socialfriendapi/v2/friends/in_game")
        val friendsOutGame get() = url("/socialfriendapi/friends/out_game")
        val friendsOutGameEx get() = url("/socialfriendapi/v2/friends/out_game")
        val friendsInvite get() = url("/socialfriendapi/friends/invite")
        val friendsRequest get() = url("/socialfriendapi/friends/request")
        val friendsReceiveList get() = url("/socialfriendapi/friends/receive_list")
        val friendsRejectRequest get() = url("/socialfriendapi/friends/reject_request")
        val friendsFacebookRequest get() = url("/socialfriendapi/friends/facebook_request")
        val messageWrite get() = url("/socialfriendapi/message/write")
        val messageNotiCount get() = url("/socialfriendapi/message/noti_count")
        val addressBookSync get() = url("/socialfriendapi/address_book/sync")
        val addressBookSyncCount get() = url("/socialfriendapi/address_book/sync_count")
    }

    // the social web pages of the hub sign-in
    object SocialHub {
        /**
         * Login and logout pages of the hub, built from the current base on each call like the
         * rest.
         */
        fun getLogin(): String = url("/social/hub/login")
        fun getLogout(): String = url("/social/hub/logout")
    }
}
