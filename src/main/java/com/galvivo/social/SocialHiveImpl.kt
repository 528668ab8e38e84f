/*
 * Runs the social requests the game makes and opens the social web pages. Each data call wraps the
 * game's listener with an onMain() adapter, then hands a job to run(), which executes it on the
 * shared worker pool and turns a thrown exception into a CommonUnknown answer through that same
 * wrapped listener. The page-opening calls post to the main thread and launch HiveUiActivity over
 * HiveActivity.recentActivity with a lifecycle object. getPageCount and getPagedUidList split uid
 * lists into profile-sized pages.
 */
package com.galvivo.social

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.collection.ArrayMap
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * SocialHive 의 구현. The jobs block on their requests, so they run on a worker thread; every
 * answer reaches the game's listener on the main thread, once. The web pages open in a
 * HiveUiActivity that hosts a SocialDialog.
 */
object SocialHiveImpl {
    /**
     * Prefix of the warnings run() logs for a job that throws.
     */
    private const val TAG = "[SocialHiveImpl]"

    /** True while a hub sign-in or sign-out page is open; the hub lifecycles clear it. */
    @Volatile
    var authHubInProgress: Boolean = false

    /** How many uids one profile look-up asks for. */
    val profileListPageSize: Int = 100

    /**
     * Lazy, but Looper.getMainLooper() is reachable from any thread, so the first caller may be a
     * worker.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * A cached pool reuses idle threads and adds new ones when none is free, so jobs don't wait
     * behind each other; daemon threads don't keep the JVM from exiting.
     */
    private val worker: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "HiveSocial").apply { isDaemon = true }
    }

    private fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Each onMain() adapter reposts its call to the main thread; this@onMain is the game's
     * listener, not the adapter, so the posted call doesn't loop back into the adapter.
     */
    private fun SocialHive.ProfileListener.onMain() = object : SocialHive.ProfileListener {
        override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
            onMain { this@onMain.onProfile(result, profileList) }
        }
    }

    private fun SocialHive.SendMessageListener.onMain() = object : SocialHive.SendMessageListener {
        override fun onSendMessage(result: ResultAPI) {
            onMain { this@onMain.onSendMessage(result) }
        }
    }

    private fun SocialHive.SendMessageListenerEx.onMain() = object : SocialHive.SendMessageListenerEx {
        override fun onSendMessage(result: ResultAPI, resultJson: JSONObject?) {
            onMain { this@onMain.onSendMessage(result, resultJson) }
        }
    }

    private fun SocialHive.AsyncRequestListener.onMain() = object : SocialHive.AsyncRequestListener {
        override fun onComplete(result: ResultAPI, data: JSONObject?) {
            onMain { this@onMain.onComplete(result, data) }
        }
    }

    /** Runs [job] on the worker; a job that throws answers through [onError]. */
    private fun run(name: String, onError: (ResultAPI) -> Unit, job: () -> Unit) {
        worker.execute {
            try {
                job()
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "$name: $e")
                // Every caller passes its wrapped listener here, so an error also arrives on the
                // main thread.
                onError(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, e.toString()))
            }
        }
    }

    /** The profile pages that hold [size] uids, rounded up; one for an empty or short list. */
    fun getPageCount(size: Int): Int =
        if (size > profileListPageSize) (size + profileListPageSize - 1) / profileListPageSize else 1

    /** The [page]-th slice of [uids], [pageSize] long; empty for a page past the end. */
    fun getPagedUidList(uids: Array<String>, page: Int, pageSize: Int): List<String> {
        // A negative page or a non-positive size yields an empty list instead of throwing.
        if (page < 0 || pageSize <= 0) return emptyList()
        // Long so that page times pageSize can't wrap to a negative Int; once below uids.size it
        // fits an Int again. E.g. 250 uids, page 2, size 100: from is 200, giving the 50 uids
        // 200..249; page 3 gives from 300, so an empty list.
        val from = page.toLong() * pageSize
        if (from >= uids.size) return emptyList()
        return uids.copyOfRange(from.toInt(), minOf(uids.size, from.toInt() + pageSize)).toList()
    }

    /** The page of a Hive web dialog, for the v1 user [vid]. */
    fun findShowHiveDialogUrl(type: SocialHive.HiveDialogType, vid: String): String {
        // CAFE and INQUIRY come from the social web URLs, CHATBOT from the customer-center inquiry
        // URL.
        val url = when (type) {
            SocialHive.HiveDialogType.CAFE -> UrlManager.SocialWeb.getCafe()
            SocialHive.HiveDialogType.INQUIRY -> UrlManager.SocialWeb.getInquiry()
            SocialHive.HiveDialogType.CHATBOT -> UrlManager.CustomerCenter.getInquiry()
        }
        // appendQueryParameter encodes vid and joins it with ? or &, depending on whether the page
        // URL already has a query.
        return Uri.parse(url).buildUpon().appendQueryParameter("vid", vid).build().toString()
    }

    /** What a social web dialog hands the game: its data, or an empty object on a bare success. */
    fun getSocialDialogResultJson(result: ResultAPI, data: JSONObject?): JSONObject? =
        data ?: if (result.isSuccess) JSONObject() else null

    fun getMyProfile(listener: SocialHive.ProfileListener) {
        val l = listener.onMain()
        run("getMyProfile", { l.onProfile(it, null) }) {
            HiveGraph.userMe { result, userMe, profile ->
                if (result.isSuccess && profile != null) {
                    HiveUserCache.addProfile(profile)
                    l.onProfile(result, arrayListOf(profile))
                } else {
                    l.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, userMe.response.errorMsg), null)
                }
            }
        }
    }

    fun getMyProfileEx(listener: SocialHive.ProfileListener) {
        val l = listener.onMain()
        run("getMyProfileEx", { l.onProfile(it, null) }) {
            // GetMyProfileExCallback gets the wrapped listener, so its answer is also posted to
            // the main thread.
            HiveGraph.userMeEx(GetMyProfileExCallback(l))
        }
    }

    fun getProfiles(vidList: List<String>, listener: SocialHive.ProfileListener) {
        val l = listener.onMain()
        run("getProfiles", { l.onProfile(it, null) }) {
            // run() is called directly, so the task's blocking work stays on this worker thread;
            // the list is copied to an array first.
            GetProfilesTask(vidList.toTypedArray(), l).run()
        }
    }

    fun requestUsersInfo(vidList: List<String>, listener: SocialHive.ProfileListener) {
        val l = listener.onMain()
        run("requestUsersInfo", { l.onProfile(it, null) }) {
            RequestUsersInfoTask(vidList.toTypedArray(), l).run()
        }
    }

    fun requestUsersInfoWithUidList(uidList: List<String>, listener: SocialHive.ProfileListener) {
        val l = listener.onMain()
        run("requestUsersInfoWithUidList", { l.onProfile(it, null) }) {
            // A fresh empty ArrayMap per call, so concurrent look-ups share no map.
            UsersInfoWithUidListTask(uidList.toTypedArray(), ArrayMap(), l).run()
        }
    }

    fun getFriends(friendType: SocialHive.FriendType, param: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener) {
        val l = listener.onMain()
        run("getFriends", { l.onProfile(it, null) }) {
            // getFriendsEx differs only in passing true here and wrapping the listener in
            // GetFriendsExCallback.
            GetFriendsTask(friendType, false, param, GetFriendsCallback(l)).run()
        }
    }

    fun getFriendsEx(friendType: SocialHive.FriendType, param: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener) {
        val l = listener.onMain()
        run("getFriendsEx", { l.onProfile(it, null) }) {
            GetFriendsTask(friendType, true, param, GetFriendsExCallback(l)).run()
        }
    }

    fun getInvitations(param: SocialHive.GetFriendsParam?, listener: SocialHive.AsyncRequestListener) {
        val l = listener.onMain()
        run("getInvitations", { l.onComplete(it, null) }) {
            // The task's result and invitations JSON go straight to onComplete.
            GetInvitationsTask(param) { result, invitations -> l.onComplete(result, invitations) }.run()
        }
    }

    fun sendMessage(content: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        val l = listener.onMain()
        run("sendMessage", { l.onSendMessage(it) }) {
            SendMessageTask(content, l).run()
        }
    }

    /**
     * Chosen for a SendMessageListenerEx; a job that throws answers with null JSON.
     */
    fun sendMessage(content: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) {
        val l = listener.onMain()
        run("sendMessage", { l.onSendMessage(it, null) }) {
            SendMessageWithParamTask(content, l).run()
        }
    }

    fun sendInvitationMessage(content: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        val l = listener.onMain()
        run("sendInvitationMessage", { l.onSendMessage(it) }) {
            // The same task as sendMessage, with true as its third argument.
            SendMessageTask(content, l, true).run()
        }
    }

    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {
        // SocialBadgeListener has no onMain() adapter, so this lambda does the posting for both
        // the answer and the error path.
        val report = { result: ResultAPI, badge: SocialHive.SocialBadge? -> onMain { listener.onBadgeInfo(result, badge) } }
        run("getBadgeInfo", { report(it, null) }) {
            // A failed look-up never passes a badge on, even if one came back.
            HiveGraph.messageNotiCount { result, _, badge -> report(result, if (result.isSuccess) badge else null) }
        }
    }

    fun guestLogin(listener: SocialHive.AsyncRequestListener) {
        val l = listener.onMain()
        run("guestLogin", { l.onComplete(it, null) }) {
            // The callback object is built and invoked right here with the guest-login answer, on
            // the worker thread; it gets the wrapped listener.
            HiveGraph.requestGuestLogin { result, guestLogin -> GuestLoginCallback(l)(result, guestLogin) }
        }
    }

    /**
     * The dialog calls skip the worker: the whole task is posted to the main thread, since it
     * opens a screen.
     */
    fun showHiveDialog(type: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogListener) {
        onMain { ShowHiveDialogTask(type, vid, listener, additionalInfo).run() }
    }

    fun showHiveDialog(type: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogDataListener) {
        onMain { ShowHiveDialogRunnable(type, vid, listener, additionalInfo).run() }
    }

    fun showHiveSocialDialog(url: String, listener: SocialHive.ShowHiveDialogDataListener) {
        // The lifecycle object carries the url and listener into HiveUiActivity.
        onMain { HiveUiActivity.launch(HiveActivity.recentActivity, ShowHiveSocialDialogLifecycle(url, listener)) }
    }

    fun showGuestApiDialog(url: String, listener: SocialHive.ShowHiveDialogDataListener) {
        onMain { HiveUiActivity.launch(HiveActivity.recentActivity, GuestApiDialogLifecycle(url, listener)) }
    }

    /** The hub sign-in page; one at a time. */
    fun showAuthHub(listener: SocialHive.ShowPeppermintDialogListener) {
        onMain {
            // The check and the set both run on the main thread, so two quick calls can't both
            // pass; the second hears IN_PROGRESS and opens nothing.
            if (authHubInProgress) {
                listener.onPeppermintDialog(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.CommonUnknown, "auth hub in progress"), null)
                return@onMain
            }
            authHubInProgress = true
            HiveUiActivity.launch(HiveActivity.recentActivity, SocialHiveAuthHubLifecycle(listener))
        }
    }

    /** The hub sign-out page; shares the one-at-a-time flag with the sign-in page. */
    fun showLogoutHub(listener: SocialHive.ShowPeppermintDialogListener) {
        onMain {
            if (authHubInProgress) {
                listener.onPeppermintDialog(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.CommonUnknown, "auth hub in progress"), null)
                return@onMain
            }
            authHubInProgress = true
            HiveUiActivity.launch(HiveActivity.recentActivity, LogoutHubLifecycle(listener))
        }
    }
}
