/*
 * Runs each social server call as the same few steps. protocol() builds a fresh request and stamps
 * it with the account's vid type and a snapshot of the default data. params() merges any caller
 * JSON into the body. send() runs it, and the request is then passed at once to its callback
 * adapter, which calls the caller's lambda. The only shared state is defaultData, and it is read
 * and written only under this object's lock. toResultAPI and toProfileHive turn server answers
 * into SDK types.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs
import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.prilerex.hiveprotocol.socialapi.SaveDataDelete
import com.prilerex.hiveprotocol.socialapi.SaveDataDownload
import com.prilerex.hiveprotocol.socialapi.SaveDataUpload
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.prilerex.hiveprotocol.socialapi.UploadImage
import com.prilerex.hiveprotocol.socialapi.UserMe
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.prilerex.hiveprotocol.socialapi.UserModify
import com.prilerex.hiveprotocol.socialapi.Users
import com.prilerex.hiveprotocol.socialapi.UsersInfo
import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.prilerex.hiveprotocol.socialfriendapi.AddressBookSync
import com.prilerex.hiveprotocol.socialfriendapi.AddressBookSyncCount
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import org.json.JSONArray
import org.json.JSONObject

/**
 * The social server's calls. Each one blocks until the answer has been handed to its callback
 * (callers page through profiles and read what the callbacks filled), so run them off the main
 * thread. Every request carries the default data (the member session cookie) as `cookies`.
 */
object HiveGraph {
    private val defaultData = JSONObject()

    /** The cookies sent with social requests and pages, as JSON text. */
    @Synchronized
    fun getDefaultData(): String {
        // Copies through text so the fallback below, and anything a caller does with the result,
        // never changes the stored defaultData.
        val data = JSONObject(defaultData.toString())
        // The member session migrated from the older SDK serves until a newer one is added.
        if (!data.has(SocialKeys.PEPPERMINT)) {
            Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)?.takeIf { it.isNotEmpty() }?.let {
                data.put(SocialKeys.PEPPERMINT, it)
            }
        }
        // Returned as text, so protocol() and SocialDialog each parse their own independent
        // JSONObject.
        return data.toString()
    }

    /**
     * A second call with the same key replaces the earlier value. Requests already built keep the
     * snapshot they took, and the change applies from the next protocol() call.
     */
    @Synchronized
    fun addDefaultData(key: String, value: String) {
        defaultData.put(key, value)
    }

    /**
     * Success yields a default ResultAPI. Any other code becomes RESPONSE_FAIL carrying the code,
     * so code 3 with errorMsg "bad uid" gives the message "[3] bad uid".
     */
    fun toResultAPI(response: SocialApi.SocialApiResponse): ResultAPI = when {
        response.isSuccess() -> ResultAPI()
        // -1: no answer, or one without result_code.
        response.resultCode == -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonUnknown, response.errorMsg)
        else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.CommonUnknown, "[${response.resultCode}] ${response.errorMsg}")
    }

    /** A profile object of the social server: uid, vid, name, picture and, in friend lists, game_friend. */
    fun toProfileHive(json: JSONObject?): SocialHive.ProfileHive = SocialHive.ProfileHive().apply {
        // A null object yields a profile with every field left at its default.
        if (json == null) return@apply
        // The has() check turns a missing key into null instead of optString's empty string.
        uid = json.optString(HiveKeys.KEY_uid.value).takeIf { json.has(HiveKeys.KEY_uid.value) }
        // Only vid also treats an explicit JSON null as absent. For uid, name and picture,
        // presence of the key is enough.
        vid = json.optString(HiveKeys.KEY_vid.value).takeIf { json.has(HiveKeys.KEY_vid.value) && !json.isNull(HiveKeys.KEY_vid.value) }
        userName = json.optString("name").takeIf { json.has("name") }
        picture = json.optString(HiveKeys.KEY_picture.value).takeIf { json.has(HiveKeys.KEY_picture.value) }
        // Null when the key is missing, which keeps "not from a friend list" apart from an
        // explicit false.
        gameFriend = if (json.has("game_friend")) json.optBoolean("game_friend") else null
    }

    /**
     * The cookies are read again on every call, so each request carries the default data as it
     * stood when the request was built.
     */
    private fun <T : ProtocolRequest> protocol(factory: () -> T): Protocol<T> {
        val protocol = Protocol { factory() }
        protocol.setParam(HiveKeys.KEY_vid_type, AuthV4Impl.getAccountV4().vidType)
        protocol.setParam(HiveKeys.KEY_cookies, JSONObject(getDefaultData()))
        return protocol
    }

    /**
     * Copies only the top-level keys into the request's JSON body. A null params leaves the body
     * as the factory and protocol() set it.
     */
    private fun <T : ProtocolRequest> Protocol<T>.params(params: JSONObject?): Protocol<T> = apply {
        params?.keys()?.forEach { key -> protocolRequest.jsonBody.put(key, params.opt(key)) }
    }

    /**
     * Blocks until the server answers and returns the request itself, whose response the adapters
     * and callers then read.
     */
    private fun <T : ProtocolRequest> Protocol<T>.send(): T = request()

    fun userMe(cb: (ResultAPI, UserMe, SocialHive.ProfileHive?) -> Unit) {
        val userMe = protocol { UserMeRequestFactory() }.send()
        // The adapter hands the result over as a wider type, and the lambda casts it back. The
        // same pattern repeats in the calls below.
        UserMeCallback { r, u, p -> cb(r as ResultAPI, u, p) }(userMe)
    }

    fun userMeEx(cb: (ResultAPI, UserMeEx, SocialHive.ProfileHive?) -> Unit) {
        val userMeEx = protocol { UserMeExRequestFactory() }.send()
        UserMeExCallback { r, u, p -> cb(r as ResultAPI, u, p) }(userMeEx)
    }

    /**
     * The uids go out as a JSON array under uid_list. An empty collection sends an empty array
     * rather than skipping the call.
     */
    fun users(uids: Collection<String>, cb: (ResultAPI, Users, ArrayList<SocialHive.ProfileHive>) -> Unit) {
        val users = protocol { UsersRequestFactory() }
            .apply { setParam(HiveKeys.KEY_uid_list, JSONArray(uids)) }.send()
        UsersCallback { r, u, l -> cb(r as ResultAPI, u, l) }(users)
    }

    fun usersInfo(uids: Collection<String>, cb: (ResultAPI, UsersInfo, ArrayList<SocialHive.ProfileHive>) -> Unit) {
        val usersInfo = protocol { UsersInfoRequestFactory() }
            .apply { setParam(HiveKeys.KEY_uid_list, JSONArray(uids)) }.send()
        UsersInfoCallback { r, u, l -> cb(r as ResultAPI, u, l) }(usersInfo)
    }

    /**
     * Both profile calls share this step. Each factory builds a ProfileGetUser, so the cast holds.
     * Entries that are not objects are skipped, and missing fields become null, so {"user_id":"7"}
     * becomes ProfileGetUser("7", null, null). A missing userJsonArray gives an empty list.
     */
    private fun requestProfiles(uids: List<String?>, factory: () -> ProtocolRequest): Pair<ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>> {
        val profileGetUser = protocol { factory() as ProfileGetUser }
            .apply { setParam(HiveKeys.KEY_uid_list, JSONArray(uids)) }.send()
        val list = ArrayList<SocialHive.ProfileGetUser>()
        profileGetUser.response.userJsonArray?.let { users ->
            for (i in 0 until users.length()) {
                val user = users.optJSONObject(i) ?: continue
                list.add(SocialHive.ProfileGetUser(
                    user.optString(HiveKeys.KEY_user_id.value).takeIf { user.has(HiveKeys.KEY_user_id.value) },
                    user.optString(HiveKeys.KEY_profile_img.value).takeIf { user.has(HiveKeys.KEY_profile_img.value) },
                    user.optString(HiveKeys.KEY_profile_name.value).takeIf { user.has(HiveKeys.KEY_profile_name.value) }))
            }
        }
        return profileGetUser to list
    }

    /** Picture and name of [uids]; the callback reads success from the request's resultCode. */
    fun profileGetUser(uids: List<String?>, cb: (ResultAPI, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val (profileGetUser, list) = requestProfiles(uids, HiveGraphProfileGetUserFactory)
        // The answer runs through toResultAPI, so -1 is reported as a network error and other
        // nonzero codes as a response failure.
        cb(toResultAPI(profileGetUser.response), profileGetUser, list)
    }

    /** As profileGetUser, with the server's result code (0 = ok) first. */
    fun profileGetUserEx(uids: List<String?>, cb: (Int, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val (profileGetUser, list) = requestProfiles(uids, HiveGraphProfileGetUserExFactory)
        // The raw code is passed on untouched, including -1 when no usable answer came back.
        cb(profileGetUser.response.resultCode, profileGetUser, list)
    }

    /** Sends [content] to its uids (comma-separated); [isInvite] marks it as an invitation. */
    fun messageWrite(content: SocialHive.MessageContent, isInvite: Boolean, cb: (ResultAPI, MessageWrite) -> Unit) {
        val protocol = protocol { MessageWrite() }
        // The uid string is sent as given, commas included, and it is not split here.
        protocol.setParam(HiveKeys.KEY_uid, content.uid)
        protocol.setParam(HiveKeys.KEY_message, content.message)
        // The image and thumbnail keys are sent only when non-empty. The push and invite flags are
        // always sent.
        if (content.imageUrl.isNotEmpty()) protocol.setParam(HiveKeys.KEY_url, content.imageUrl)
        if (content.thumbnailUrl.isNotEmpty()) protocol.setParam(HiveKeys.KEY_thumbnail, content.thumbnailUrl)
        protocol.setParam(HiveKeys.KEY_push, content.usePush)
        protocol.setParam(HiveKeys.KEY_invite, isInvite)
        MessageWriteHandler(cb)(protocol.send())
    }

    fun messageNotiCount(cb: (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit) {
        // Built directly, not through a factory object. The handler receives both the sent request
        // and the caller's callback.
        MessageNotiCountHandler(cb)(protocol { MessageNotiCount() }.send())
    }

    fun requestGuestLogin(cb: (ResultAPI, GuestLogin) -> Unit) {
        // The guest value goes straight into the JSON body, beside the cookies that protocol()
        // already set.
        val guestLogin = protocol { HiveGraphRequestGuestLoginFactory() as GuestLogin }
            .apply { protocolRequest.jsonBody.put(SocialKeys.PEPPERMINT_GUEST, Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST)) }.send()
        HiveGraphRequestGuestLoginCallback { r, g -> cb(r as ResultAPI, g as GuestLogin) }(guestLogin)
    }

    // The calls below send the caller's params as they are and hand back the request, whose
    // response the caller reads.

    fun requestGuestKey(params: JSONObject?, cb: (ResultAPI, GuestKey) -> Unit) {
        // The caller's params decide the whole guest-key body apart from vid_type and cookies.
        val request = protocol { HiveGraphRequestGuestKeyFactory() as GuestKey }.params(params).send()
        HiveGraphRequestGuestKeyCallback { r, g -> cb(r as ResultAPI, g as GuestKey) }(request)
    }

    fun requestGuestGenerate(params: JSONObject?, cb: (ResultAPI, GuestGenerate) -> Unit) {
        val request = protocol { HiveGraphRequestGuestGenerateFactory() as GuestGenerate }.params(params).send()
        HiveGraphRequestGuestGenerateCallback { r, g -> cb(r as ResultAPI, g as GuestGenerate) }(request)
    }

    fun guestStatusSaveData(params: JSONObject?, cb: (ResultAPI, GuestStatusSaveData) -> Unit) {
        // Like messageNotiCount, this builds its request directly and hands the result to a
        // handler object.
        GuestStatusSaveDataHandler(cb)(protocol { GuestStatusSaveData() }.params(params).send())
    }

    fun uploadSaveData(params: JSONObject?, cb: (ResultAPI, SaveDataUpload) -> Unit) {
        val request = protocol { HiveGraphUploadSaveDataFactory() as SaveDataUpload }.params(params).send()
        HiveGraphUploadSaveDataCallback { r, s -> cb(r as ResultAPI, s as SaveDataUpload) }(request)
    }

    fun downloadSaveData(params: JSONObject?, cb: (ResultAPI, SaveDataDownload) -> Unit) {
        // The download's content is read by the caller from the returned request's response.
        val request = protocol { SaveDataDownloadFactory() as SaveDataDownload }.params(params).send()
        SaveDataDownloadCallback { r, s -> cb(r as ResultAPI, s) }(request)
    }

    fun deleteSaveData(params: JSONObject?, cb: (ResultAPI, SaveDataDelete) -> Unit) {
        val request = protocol { SaveDataDeleteFactory() as SaveDataDelete }.params(params).send()
        SaveDataDeleteCallback { r, s -> cb(r as ResultAPI, s) }(request)
    }

    fun uploadImage(imageData: String, cb: (ResultAPI, UploadImage) -> Unit) {
        // The image data is sent as the given string under image_data, with no encoding step here.
        val request = protocol { HiveGraphUploadImageFactory() as UploadImage }
            .apply { setParam(HiveKeys.KEY_image_data, imageData) }.send()
        HiveGraphUploadImageCallback { r, u -> cb(r as ResultAPI, u as UploadImage) }(request)
    }

    fun userModify(params: JSONObject?, cb: (ResultAPI, UserModify) -> Unit) {
        val request = protocol { UserModifyRequestFactory() }.params(params).send()
        UserModifyCallback { r, u -> cb(r as ResultAPI, u) }(request)
    }

    fun userMeNotification(params: JSONObject?, cb: (ResultAPI, UserMeNotification) -> Unit) {
        val request = protocol { UserMeNotificationRequestFactory() }.params(params).send()
        UserMeNotificationCallback { r, u -> cb(r as ResultAPI, u) }(request)
    }

    fun wallWrite(params: JSONObject?, cb: (ResultAPI, WallWrite) -> Unit) {
        val request = protocol { WallWriteRequestFactory() }.params(params).send()
        WallWriteCallback { r, w -> cb(r as ResultAPI, w) }(request)
    }

    fun friendsRequest(params: JSONObject?, cb: (ResultAPI, FriendsRequest) -> Unit) {
        val request = protocol { FriendsRequestFactory() as FriendsRequest }.params(params).send()
        FriendsRequestCallback { r, f -> cb(r as ResultAPI, f) }(request)
    }

    fun friendsReceiveList(params: JSONObject?, cb: (ResultAPI, FriendsReceiveList) -> Unit) {
        val request = protocol { FriendsReceiveListFactory() as FriendsReceiveList }.params(params).send()
        FriendsReceiveListCallback { r, f -> cb(r as ResultAPI, f) }(request)
    }

    fun rejectRequest(params: JSONObject?, cb: (ResultAPI, FriendsRejectRequest) -> Unit) {
        val request = protocol { HiveGraphRejectRequestFactory() as FriendsRejectRequest }.params(params).send()
        HiveGraphRejectRequestCallback { r, f -> cb(r as ResultAPI, f as FriendsRejectRequest) }(request)
    }

    fun friendsFacebookRequest(params: JSONObject?, cb: (ResultAPI, FriendsFacebookRequest) -> Unit) {
        val request = protocol { FriendsFacebookRequestFactory() as FriendsFacebookRequest }.params(params).send()
        FriendsFacebookRequestCallback { r, f -> cb(r as ResultAPI, f) }(request)
    }

    fun addressBookSync(params: JSONObject?, cb: (ResultAPI, AddressBookSync) -> Unit) {
        val request = protocol { AddressBookSyncFactory() as AddressBookSync }.params(params).send()
        AddressBookSyncCallback { r, a -> cb(r as ResultAPI, a) }(request)
    }

    /**
     * The adapter supplies two extra nullable values, which are passed through unchanged. Either
     * may be null when the answer lacks them.
     */
    fun addressBookSyncCount(params: JSONObject?, cb: (ResultAPI, AddressBookSyncCount, Boolean?, Int?) -> Unit) {
        val request = protocol { AddressBookSyncCountFactory() as AddressBookSyncCount }.params(params).send()
        AddressBookSyncCountCallback { r, a, isMdn, count -> cb(r as ResultAPI, a, isMdn, count) }(request)
    }

    /**
     * Both Int? values come from the adapter and may be null. This code applies no default retry
     * count.
     */
    fun deviceUsePgs(params: JSONObject?, cb: (ResultAPI, DeviceUsePgs, Int?, Int?) -> Unit) {
        val request = protocol { DeviceUsePgsFactory() as DeviceUsePgs }.params(params).send()
        DeviceUsePgsCallback { r, d, usePgs, maxRetry -> cb(r as ResultAPI, d, usePgs, maxRetry) }(request)
    }

    fun requestDeviceRegistered(params: JSONObject?, cb: (ResultAPI, DeviceRegistered) -> Unit) {
        val request = protocol { HiveGraphRequestDeviceRegisteredFactory() as DeviceRegistered }.params(params).send()
        HiveGraphRequestDeviceRegisteredCallback { r, d -> cb(r as ResultAPI, d as DeviceRegistered) }(request)
    }

    fun requestSocialConnect(params: JSONObject?, cb: (ResultAPI, SocialConnect) -> Unit) {
        val request = protocol { HiveGraphRequestSocialConnectFactory() as SocialConnect }.params(params).send()
        HiveGraphRequestSocialConnectCallback { r, s -> cb(r as ResultAPI, s as SocialConnect) }(request)
    }

    /**
     * The request type is fixed, so the caller's params alone shape this call.
     */
    fun requestUndefinedRequest(params: JSONObject?, cb: (ResultAPI, UndefinedRequest) -> Unit) {
        val request = protocol { HiveGraphRequestUndefinedRequestFactory() as UndefinedRequest }.params(params).send()
        HiveGraphRequestUndefinedRequestCallback { r, u -> cb(r as ResultAPI, u as UndefinedRequest) }(request)
    }
}
