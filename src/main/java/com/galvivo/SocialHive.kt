package com.galvivo

import com.galvivo.social.SocialHiveImpl
import org.json.JSONObject

/**
 * 게임에 제공하는 Hive 소셜(프로필, 친구, 메시지, 소셜 웹 페이지) Facade.
 *
 * Every call is a thin hand-off to SocialHiveImpl, which runs the requests off the caller's thread
 * and answers the listener once.
 */
object SocialHive {

    const val TAG = "SocialHive"

    /** The four friend lists the server keeps. GetFriendsTask handles each in its own branch. */
    enum class FriendType {
        // 게임 여부와 상관없는 전체 친구
        ALL_GAME,

        // 같은 게임을 하는 친구
        IN_GAME,

        // 게임을 하지 않는 친구
        OUT_GAME,

        // 초대한 친구
        INVITED,
    }

    /** The Hive web pages showHiveDialog opens. */
    enum class HiveDialogType {
        // 커뮤니티 (카페)
        CAFE,

        // 1:1 문의
        INQUIRY,

        // 챗봇 문의 (항상 additionalInfo 를 함께 넘긴다)
        CHATBOT,
    }

    /** Options of the friend-list requests; a negative [limit] is sent as 50. */
    class GetFriendsParam(var limit: Int = -1)

    /**
     * A Hive user. [uid] is the social id, [vid] the account id (null when unknown), [gameFriend]
     * null when the list it came from does not say.
     */
    class ProfileHive {
        var uid: String? = null
        var vid: String? = null
        var userName: String? = null
        var picture: String? = null
        var gameFriend: Boolean? = null

        override fun toString(): String =
            "ProfileHive(uid=$uid, vid=$vid, userName=$userName, picture=$picture, gameFriend=$gameFriend)"
    }

    /** Picture and name of one user, as the profile server returns them. */
    data class ProfileGetUser(val userId: String?, val profileImg: String?, val profileName: String?)

    /**
     * A message to send. The receivers are [uid] (comma-separated uids) or, when it is blank,
     * [vid] (comma-separated vids).
     */
    class MessageContent(
        var vid: String,
        var uid: String,
        var message: String,
        var imageUrl: String,
        var thumbnailUrl: String,
        var usePush: Boolean
    )

    /** Unread counts of the user's social inbox. */
    class SocialBadge {
        var messageCount: Int = 0

        override fun toString(): String = "SocialBadge(messageCount=$messageCount)"
    }

    interface ProfileListener {
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }

    interface SendMessageListener {
        fun onSendMessage(result: ResultAPI)
    }

    interface SendMessageListenerEx {
        fun onSendMessage(result: ResultAPI, resultJson: JSONObject?)
    }

    interface ShowHiveDialogListener {
        fun onShowHiveDialog(result: ResultAPI)
    }

    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?)
    }

    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(result: ResultAPI, data: JSONObject?)
    }

    interface AsyncRequestListener {
        fun onComplete(result: ResultAPI, data: JSONObject?)
    }

    interface SocialBadgeListener {
        fun onBadgeInfo(result: ResultAPI, badge: SocialBadge?)
    }

    /** 내 프로필 */
    fun getMyProfile(listener: ProfileListener) = SocialHiveImpl.getMyProfile(listener)

    /** 내 프로필 (사진과 이름 포함) */
    fun getMyProfileEx(listener: ProfileListener) = SocialHiveImpl.getMyProfileEx(listener)

    /** VID 목록의 프로필 */
    fun getProfiles(vidList: List<String>, listener: ProfileListener) =
        SocialHiveImpl.getProfiles(vidList, listener)

    /** VID 목록의 프로필 (사진과 이름 포함) */
    fun requestUsersInfo(vidList: List<String>, listener: ProfileListener) =
        SocialHiveImpl.requestUsersInfo(vidList, listener)

    /** UID 목록의 프로필 (사진과 이름 포함) */
    fun requestUsersInfoWithUidList(uidList: List<String>, listener: ProfileListener) =
        SocialHiveImpl.requestUsersInfoWithUidList(uidList, listener)

    fun getFriends(friendType: FriendType, listener: ProfileListener) =
        SocialHiveImpl.getFriends(friendType, null, listener)

    fun getFriends(friendType: FriendType, param: GetFriendsParam?, listener: ProfileListener) =
        SocialHiveImpl.getFriends(friendType, param, listener)

    /** 친구 목록 (사진과 이름 포함) */
    fun getFriendsEx(friendType: FriendType, param: GetFriendsParam?, listener: ProfileListener) =
        SocialHiveImpl.getFriendsEx(friendType, param, listener)

    /** 초대 목록 (서버 응답 그대로) */
    fun getInvitations(param: GetFriendsParam?, listener: AsyncRequestListener) =
        SocialHiveImpl.getInvitations(param, listener)

    fun sendMessage(content: MessageContent, listener: SendMessageListener) =
        SocialHiveImpl.sendMessage(content, listener)

    fun sendMessage(content: MessageContent, listener: SendMessageListenerEx) =
        SocialHiveImpl.sendMessage(content, listener)

    fun sendInvitationMessage(content: MessageContent, listener: SendMessageListener) =
        SocialHiveImpl.sendInvitationMessage(content, listener)

    fun getBadgeInfo(listener: SocialBadgeListener) = SocialHiveImpl.getBadgeInfo(listener)

    fun showHiveDialog(type: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) =
        SocialHiveImpl.showHiveDialog(type, vid, additionalInfo, listener)

    fun showHiveDialog(type: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogDataListener) =
        SocialHiveImpl.showHiveDialog(type, vid, additionalInfo, listener)

    fun showHiveSocialDialog(url: String, listener: ShowHiveDialogDataListener) =
        SocialHiveImpl.showHiveSocialDialog(url, listener)

    fun showPeppermintDialog(listener: ShowPeppermintDialogListener) =
        SocialHiveImpl.showAuthHub(listener)

    fun logoutPeppermintDialog(listener: ShowPeppermintDialogListener) =
        SocialHiveImpl.showLogoutHub(listener)

    fun guestLogin(listener: AsyncRequestListener) = SocialHiveImpl.guestLogin(listener)
}
