package com.galvivo.authv4

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.stubserver.AuthState
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Sign-in as a game does it through AuthV4, against the server stand-in: setup, guest sign-in,
 * sign-out, and a second setup on the same device that signs in again as the same player.
 */
@RunWith(RobolectricTestRunner::class)
class AuthV4SignInTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        HiveCoreInitProvider.initContext = app
        // The permission step asks the OS only for what is not granted; granted, it ends at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
        // Each test starts as a fresh install: nothing in memory (the engine is a singleton that
        // outlives a test) and nothing stored.
        restart()
        Property.INSTANCE.deletePropertyFile()
    }

    /** What a new start of the game leaves: the stored values only. */
    private fun restart() {
        AuthV4Impl.memoryReset()
        AuthV4Impl.isSetup = false
        HiveLifecycle.isSetup = false
    }

    @After
    fun tearDown() {
        // Leaves no player behind for the next test class (the engine outlives a test).
        restart()
        Property.INSTANCE.deletePropertyFile()
        server.close()
    }

    /** Runs the main looper until [value] answers; starts the permission screen or a notice's host when asked to. */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                when (intent.component?.className) {
                    UserAgreeDialog::class.java.name -> Robolectric.buildActivity(UserAgreeDialog::class.java, intent).setup()
                    HiveUiActivity::class.java.name -> Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup()
                }
            }
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(10)
        }
    }

    private class SetupAnswer(val result: ResultAPI, val isAutoSignIn: Boolean, val did: String?, val idps: List<AuthV4.ProviderType>?)

    private fun setup(): SetupAnswer {
        var answer: SetupAnswer? = null
        AuthV4.setup { result, isAutoSignIn, did, idps -> answer = SetupAnswer(result, isAutoSignIn, did, idps) }
        return await("setup") { answer }
    }

    private fun signIn(type: AuthV4.ProviderType): Pair<ResultAPI, AuthV4.PlayerInfo?> {
        var answer: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(type) { result, playerInfo -> answer = result to playerInfo }
        return await("signIn $type") { answer }
    }

    private fun signOut(): ResultAPI {
        var answer: ResultAPI? = null
        AuthV4.signOut { answer = it }
        return await("signOut") { answer }
    }

    // Setup, guest sign-in and the automatic sign-in of a second start: GameStartTest, GameRestartTest.
    @Test
    fun signOutLeavesNoPlayerForTheNextStart() {
        assertTrue(setup().result.isSuccess)
        val (signedIn, player) = signIn(AuthV4.ProviderType.GUEST)
        assertTrue(signedIn.toString(), signedIn.isSuccess)
        assertEquals(server.state("auth") { AuthState() }.tokens[player!!.playerToken], player.playerId)

        assertTrue(signOut().isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        restart()
        assertFalse(setup().isAutoSignIn)
    }

    @Test
    fun refusedTokenSignsOut() {
        assertTrue(setup().result.isSuccess)
        val (_, player) = signIn(AuthV4.ProviderType.GUEST)
        server.state("auth") { AuthState() }.tokens.clear()

        restart()
        assertTrue(setup().isAutoSignIn)
        val (refused, nobody) = signIn(AuthV4.ProviderType.AUTO)
        assertEquals(ResultAPI.INVALID_SESSION, refused.errorCode)
        assertNull(nobody)
        assertNull(AuthV4.getPlayerInfo())

        // Signed out, the device signs in again as its guest player.
        val (again, same) = signIn(AuthV4.ProviderType.GUEST)
        assertTrue(again.toString(), again.isSuccess)
        assertEquals(player!!.playerId, same!!.playerId)
    }

    private fun connect(type: AuthV4.ProviderType): Pair<ResultAPI, AuthV4.PlayerInfo?> {
        var answer: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.connect(type) { result, conflict -> answer = result to conflict }
        return await("connect $type") { answer }
    }

    /**
     * A provider account already linked to another player is a conflict; selecting the current
     * player moves the account to it.
     */
    @Test
    fun connectConflictAndSelect() {
        assertTrue(setup().result.isSuccess)
        val (_, first) = signIn(AuthV4.ProviderType.GUEST)
        val (linked, _) = connect(AuthV4.ProviderType.TWITTER)
        assertTrue(linked.toString(), linked.isSuccess)
        assertTrue(AuthV4.getPlayerInfo()!!.providerInfoData.containsKey(AuthV4.ProviderType.TWITTER))

        // Another device's guest player (the server forgets this device's guest).
        signOut()
        val state = server.state("auth") { AuthState() }
        state.guestByDid.clear()
        val (_, second) = signIn(AuthV4.ProviderType.GUEST)
        assertTrue(second!!.playerId != first!!.playerId)

        val (conflict, owner) = connect(AuthV4.ProviderType.TWITTER)
        assertEquals(ResultAPI.CONFLICT_PLAYER, conflict.errorCode)
        assertEquals(first.playerId, owner!!.playerId)

        var selected: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.selectConflict(second.playerId) { result, player -> selected = result to player }
        val (bound, player) = await("selectConflict") { selected }
        assertTrue(bound.toString(), bound.isSuccess)
        assertEquals(second.playerId, player!!.playerId)
        val twitterUid = owner.providerInfoData[AuthV4.ProviderType.TWITTER]!!.providerUserId
        assertEquals(second.playerId, state.playerByIdp["TWITTER:$twitterUid"])
    }

    /** The signed-in player's profile, the maintenance and blacklist checks, and a disconnect. */
    @Test
    fun profileChecksAndDisconnect() {
        assertTrue(setup().result.isSuccess)
        val (_, player) = signIn(AuthV4.ProviderType.GUEST)
        val id = player!!.playerId

        var profiles: Pair<ResultAPI, List<AuthV4.ProfileInfo>?>? = null
        AuthV4.getProfile(arrayListOf(id)) { result, list -> profiles = result to list }
        val (got, list) = await("getProfile") { profiles }
        assertTrue(got.isSuccess)
        assertEquals("Player$id", list!!.single().playerName)

        var maintenance: Pair<ResultAPI, List<AuthV4.AuthV4MaintenanceInfo>?>? = null
        AuthV4.checkMaintenance(false) { result, infos -> maintenance = result to infos }
        assertTrue(await("checkMaintenance") { maintenance }.second!!.isEmpty())

        // A blocked player: the check succeeds and carries the notice to show.
        server.state("auth") { AuthState() }.blocked += id
        var blacklist: Pair<ResultAPI, List<AuthV4.AuthV4MaintenanceInfo>?>? = null
        AuthV4.checkBlacklist(false) { result, infos -> blacklist = result to infos }
        val (checked, notices) = await("checkBlacklist") { blacklist }
        assertTrue(checked.toString(), checked.isSuccess)
        assertEquals("Blocked", notices!!.single().title)
        server.state("auth") { AuthState() }.blocked -= id

        assertTrue(connect(AuthV4.ProviderType.TWITTER).first.isSuccess)
        var disconnected: ResultAPI? = null
        AuthV4.disconnect(AuthV4.ProviderType.TWITTER) { disconnected = it }
        assertTrue(await("disconnect") { disconnected }.isSuccess)
        assertFalse(AuthV4.getPlayerInfo()!!.providerInfoData.containsKey(AuthV4.ProviderType.TWITTER))
    }

    /** A provider sign-in: the provider's account makes (then finds) its player. */
    @Test
    fun providerSignIn() {
        assertTrue(setup().result.isSuccess)
        val (result, player) = signIn(AuthV4.ProviderType.TWITTER)
        assertTrue(result.toString(), result.isSuccess)
        val uid = player!!.providerInfoData[AuthV4.ProviderType.TWITTER]!!.providerUserId
        assertEquals(player.playerId, server.state("auth") { AuthState() }.playerByIdp["TWITTER:$uid"])
    }

    /** A player linked to the member account, whose session comes back blank: no answer says signed in without a player. */
    @Test
    fun blankMemberSessionIsNoSuccess() {
        assertTrue(setup().result.isSuccess)
        val (_, player) = signIn(AuthV4.ProviderType.TWITTER)
        signOut()
        server.state("auth") { AuthState() }.players[player!!.playerId]!!.idps["HIVE"] = "member-1"
        server.route("/membership/get_session") {
            com.galvivo.stubserver.Reply(JSONObject().put("result_code", 0).put("result_msg", "success")
                .put("data", JSONObject().put("hive_session", "").put("member_session", "")))
        }
        val answers = java.util.concurrent.CopyOnWriteArrayList<Pair<ResultAPI, AuthV4.PlayerInfo?>>()
        AuthV4.signIn(AuthV4.ProviderType.TWITTER) { result, playerInfo -> answers += result to playerInfo }
        await("session and sign-in answers") { answers.takeIf { it.size == 2 } }
        assertTrue(answers.toString(), answers.none { it.first.isSuccess && it.second == null })
    }

    /** A maintenance notice in setup: closed with its ✕, setup goes on and answers. */
    @Test
    fun setupAnswersOnceItsNoticeIsClosed() {
        server.state("auth") { AuthState() }.maintenance += JSONObject().put("title", "Maintenance")
            .put("message", "Back soon.").put("button", "Close").put("action", AuthV4.AuthV4MaintenanceActionType.DONE.value)
        var answer: ResultAPI? = null
        AuthV4.setup { result, _, _, _ -> answer = result }
        val notice = await("notice") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        notice.findViewById<View>(Resource.getViewId(notice.context, "hive_default_popup_dialog_close")).performClick()
        assertTrue(await("setup") { answer }.isSuccess)
        assertFalse(notice.isShowing)
    }

    @Test
    fun closingATimedNoticeStopsItsCountdown() {
        server.state("auth") { AuthState() }.maintenance += JSONObject().put("title", "Maintenance").put("message", "Soon.")
            .put("button", "Close").put("action", AuthV4.AuthV4MaintenanceActionType.DONE.value).put("remaining_time", 600)
        val countdowns = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("HiveDialog-") && it.isAlive } }
        var answer: ResultAPI? = null
        AuthV4.setup { result, _, _, _ -> answer = result }
        val notice = await("notice") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(1, countdowns().size)
        notice.findViewById<View>(Resource.getViewId(notice.context, "hive_default_popup_dialog_close")).performClick()
        assertTrue(await("setup") { answer }.isSuccess)
        // closed before zero: nothing counts on (at zero it would end the game)
        await("countdown stopped") { true.takeIf { countdowns().isEmpty() } }
    }

    @Test
    fun negativeProfileCodeIsNoSuccess() {
        assertTrue(setup().result.isSuccess)
        val (_, player) = signIn(AuthV4.ProviderType.GUEST)
        server.route("/profile/get_player") { com.galvivo.stubserver.Reply(JSONObject().put("result_code", -1).put("result_msg", "error")) }
        var profiles: Pair<ResultAPI, List<AuthV4.ProfileInfo>?>? = null
        AuthV4.getProfile(arrayListOf(player!!.playerId)) { result, list -> profiles = result to list }
        val (got, list) = await("getProfile") { profiles }
        assertFalse(got.toString(), got.isSuccess)
        assertNull(list)
    }
}
