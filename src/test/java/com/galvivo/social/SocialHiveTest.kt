/*
 * Drives SocialHive and SocialFacebook calls the way a game makes them, with a local StubServer
 * answering the network requests. Listeners are called on the main looper, so each call goes
 * through await, which idles that looper until the listener answers; profiles and send wrap the
 * two listener types used most. Tests that open a screen do what Android would do: they build the
 * started activity from the recorded intent, then cancel its dialog or feed a URL to its web view.
 * setUp clears the user cache and seeds the member session, and tearDown resets the lifecycle flag
 * and the mirror URL so each test starts from the same state.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.latestDialogWebView
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.SocialFacebook
import com.galvivo.SocialHive
import com.galvivo.stubserver.Reply
import com.galvivo.stubserver.StubServer
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveUiNonClearActivity
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The social jobs as a game calls them, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialHiveTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Gives the core layer its context without running an init provider.
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        // Empties cached users so each test's profiles come from the server.
        HiveUserCache.clear()
        // the signed-in member's session, as AuthV4Impl adds it
        HiveGraph.addDefaultData("peppermint", "member-session-1")
    }

    @After
    fun tearDown() {
        // closingTheSignOutPageKeepsTheHubSession sets this flag, so it is reset here to keep it
        // out of later tests.
        HiveLifecycle.isSetup = false
        Configuration.mirrorUrl = null
        server.close()
    }

    /** Runs the main looper (where the listeners are called) until [answer] is set. */
    private fun <T> await(start: (set: (T) -> Unit) -> Unit): T {
        var answer: T? = null
        var answered = false
        // The setter records the value and a separate flag, so an answer of null still ends the
        // wait.
        start { answer = it; answered = true }
        val until = System.currentTimeMillis() + 10_000
        // Idles the main looper every 10 ms for up to 10 s; the sleep leaves time for work done
        // off the main thread.
        while (!answered && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // On timeout the test fails here instead of returning a missing answer.
        assertTrue("no answer", answered)
        // The cast is unchecked because T is erased; a null answer passes through as null.
        @Suppress("UNCHECKED_CAST")
        return answer as T
    }

    /**
     * Adapts a ProfileListener to await, pairing the result with the list.
     */
    private fun profiles(call: (SocialHive.ProfileListener) -> Unit) =
        await<Pair<ResultAPI, ArrayList<SocialHive.ProfileHive>?>> { set ->
            call(object : SocialHive.ProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = set(result to profileList)
            })
        }

    /**
     * Sends the message and awaits the single ResultAPI its listener receives.
     */
    private fun send(content: SocialHive.MessageContent) = await<ResultAPI> { set ->
        SocialHive.sendMessage(content, object : SocialHive.SendMessageListener {
            override fun onSendMessage(result: ResultAPI) = set(result)
        })
    }

    @Test
    fun myProfile() {
        val (result, list) = profiles { SocialHive.getMyProfile(it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(1, list!!.size)
        // The server names each user "User <uid>", so this ties the name to the returned uid.
        assertEquals("User ${list[0].uid}", list[0].userName)
    }

    @Test
    fun friendsTakeMessages() {
        val (result, friends) = profiles { SocialHive.getFriends(SocialHive.FriendType.IN_GAME, it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(2, friends!!.size)
        // gameFriend is compared with true because the property may be null.
        assertTrue(friends.toString(), friends.all { it.gameFriend == true })

        // The second argument of MessageContent is the receiver uid, taken here from the first
        // friend.
        val sent = send(SocialHive.MessageContent("", friends[0].uid!!, "hi", "", "", false))
        assertTrue(sent.toString(), sent.isSuccess)
    }

    @Test
    fun messageWithoutReceiverOrToAnUnknownUserFails() {
        // An empty receiver uid is answered with the invalid-param code.
        val none = send(SocialHive.MessageContent("", "", "hi", "", "", false))
        assertEquals(ResultAPI.Code.SocialHIVEInvalidParamSendMessage, none.code)

        // the server refuses a uid it does not know; every refusal is reported as a network error
        val unknown = send(SocialHive.MessageContent("", "999999", "hi", "", "", false))
        assertEquals(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, unknown.code)
    }

    @Test
    fun hiveDialogAnswersItsCallerWhenClosed() {
        // setUp registers no host activity, so each test that opens UI creates one and passes it
        // to HiveActivity.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(game, null)
        val result = await<ResultAPI> { set ->
            SocialHive.showHiveDialog(SocialHive.HiveDialogType.CAFE, "v1", null, object : SocialHive.ShowHiveDialogListener {
                override fun onShowHiveDialog(result: ResultAPI) = set(result)
            })
            // Runs what showHiveDialog posted, so that nextStartedActivity holds the intent it
            // started.
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric does not start activities by itself: start the one the call asked for,
            // then close its page with the back key.
            val intent = shadowOf(game).nextStartedActivity
            assertEquals(HiveUiNonClearActivity::class.java.name, intent.component!!.className)
            // Creating the activity from that intent shows its dialog, which the next line
            // cancels.
            Robolectric.buildActivity(HiveUiNonClearActivity::class.java, intent).setup()
            // Cancelling the latest dialog acts as the back key. The listener is expected to
            // answer success.
            ShadowDialog.getLatestDialog().cancel()
        }
        assertTrue(result.toString(), result.isSuccess)
    }

    @Test
    fun facebookSignInAnswersTheSignedInUser() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(game, null)
        // Disconnects first, so the profile call has to go through sign-in.
        SocialFacebook.disconnect()
        val (result, list) = await<Pair<ResultAPI, List<SocialFacebook.ProfileFacebook>?>> { set ->
            SocialFacebook.getMyProfile(object : SocialFacebook.ProfileListener {
                override fun onProfile(result: ResultAPI, profileList: List<SocialFacebook.ProfileFacebook>?) = set(result to profileList)
            })
            shadowOf(Looper.getMainLooper()).idle()
            // the sign-in runs in the SDK's own activity
            val intent = shadowOf(game).nextStartedActivity
            // Creating HiveUiActivity from the recorded intent runs the sign-in, after which the
            // listener answers.
            Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup()
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(1, list!!.size)
        assertTrue(list[0].uid.isNotEmpty())
        // Shows the connection persists after the call, which is why the disconnect below is
        // needed.
        assertTrue(SocialFacebook.isConnected)
        // signed out again: the stand-in's token would otherwise outlive this test
        SocialFacebook.disconnect()
    }

    @Test
    fun friendsExFillPicturesAndAFailedLookUpReportsOnce() {
        // ALL_GAME with a null second argument returns three friends. Each one must carry the
        // server's "User <uid>" name and a non-null picture.
        val (result, friends) = profiles { SocialHive.getFriendsEx(SocialHive.FriendType.ALL_GAME, null, it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(3, friends!!.size)
        assertTrue(friends.toString(), friends.all { it.userName == "User ${it.uid}" && it.picture != null })

        // the login centre refuses the uid -> vid look-up: one failure, no success after it
        server.route("/logincenter/get_vid") { Reply(JSONObject().put("errno", 1).put("error", "refused")) }
        val answers = mutableListOf<ResultAPI>()
        // This listener records every answer before passing it on to await, so a second answer
        // arriving later would still be counted.
        val (failed, _) = profiles { l ->
            SocialHive.getFriendsEx(SocialHive.FriendType.ALL_GAME, null, object : SocialHive.ProfileListener {
                override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
                    answers += result
                    l.onProfile(result, profileList)
                }
            })
        }
        assertEquals(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, failed.code)
        // Waits and idles once more after the first answer, so a late extra answer would land in
        // answers before the count.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one answer: the failure is not followed by a success or a second failure.
        assertEquals(1, answers.size)
    }

    @Test
    fun closingTheSignOutPageKeepsTheHubSession() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(game, null)
        // after setup, as a game runs: only then does the SDK's property file drop values
        HiveLifecycle.isSetup = true
        // Seeds the hub uid and session token that the sign-out page must either keep or clear.
        Property.INSTANCE.setValue(SocialKeys.UID, "m-77")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "hub-token")
        // Opens the page, builds the recorded HiveUiActivity, then runs close while await waits
        // for the listener.
        fun openSignOutPage(close: () -> Unit) = await<ResultAPI> { set ->
            SocialHive.logoutPeppermintDialog(object : SocialHive.ShowPeppermintDialogListener {
                override fun onPeppermintDialog(result: ResultAPI, data: JSONObject?) = set(result)
            })
            shadowOf(Looper.getMainLooper()).idle()
            Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
            close()
        }

        // the back key, without signing out: the hub session stays
        assertTrue(openSignOutPage { ShadowDialog.getLatestDialog().cancel() }.isSuccess)
        assertEquals("m-77", Property.INSTANCE.getValue(SocialKeys.UID))
        assertEquals("hub-token", Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))

        // the page's own answer signs out
        assertTrue(openSignOutPage {
            val page = latestDialogWebView()
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "hive://logout")
        }.isSuccess)
        // After sign-out, only UID is checked to be gone.
        assertNull(Property.INSTANCE.getValue(SocialKeys.UID))
    }

    @Test
    fun friendsExReportAFailedProfileLookUp() {
        // A result_code of 500 from get_user makes the profile step fail.
        server.route("/socialapi/profile/get_user") { Reply(JSONObject().put("result_code", 500).put("error_msg", "busy")) }
        val (result, friends) = profiles { SocialHive.getFriendsEx(SocialHive.FriendType.ALL_GAME, null, it) }
        // Unlike the get_vid failure, which gives NetworkErrorGetFriends, a failed profile step
        // gives ResponseFailGetFriends and a null list.
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailGetFriends, result.code)
        assertNull(friends)
    }

    @Test
    fun myProfileExTellsTheLookUpsError() {
        server.route("/socialapi/profile/get_user") { Reply(JSONObject().put("result_code", 500).put("error_msg", "busy")) }
        val (result, _) = profiles { SocialHive.getMyProfileEx(it) }
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailGetProfiles, result.code)
        // The server's error_msg "busy" comes through as the result message.
        assertEquals("busy", result.message)
    }
}
