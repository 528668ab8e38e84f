/*
 * Robolectric tests of the Auth sign-in flow against a StubServer. setUp points the SDK at the
 * stub, gives HiveActivity a live Activity, and clears both AuthImpl's memory and the stored
 * property file so each test starts as a new device; tearDown clears them again. A relaunch is
 * played by AuthImpl.memoryReset() alone, which keeps the property file so AUTO can restore the
 * account. hostedDialog and loginCentre bring the SDK's HiveUiActivity up by hand, as Android
 * would, and return the dialog it shows.
 */
package com.galvivo.auth

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.awaitAnswer
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.ui.HiveUiActivity
import com.galvivo.stubserver.Reply
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The older sign-in (Auth) as a game uses it: initialize, guest login, the login centre, logout. */
@RunWith(RobolectricTestRunner::class)
class AuthLoginTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
        AuthImpl.memoryReset()
        // Deleting the property file removes any did or account a previous test stored.
        Property.INSTANCE.deletePropertyFile()
    }

    @After
    fun tearDown() {
        AuthImpl.memoryReset()
        Property.INSTANCE.deletePropertyFile()
        server.close()
    }


    /**
     * Wraps Auth.initialize's callback in a wait on the main looper.
     */
    private fun initialize(): ResultAPI {
        var answer: ResultAPI? = null
        Auth.initialize { answer = it }
        return awaitAnswer("initialize") { answer }
    }

    private fun login(type: Auth.LoginType): Pair<ResultAPI, Auth.Account?> {
        var answer: Pair<ResultAPI, Auth.Account?>? = null
        // The callback's middle argument is not used by these tests.
        Auth.login(type) { result, _, account -> answer = result to account }
        return awaitAnswer("login $type") { answer }
    }

    @Test
    fun initializeGuestLoginRestartAndLogout() {
        assertTrue(initialize().isSuccess)
        val (result, guest) = login(Auth.LoginType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        assertTrue(guest!!.vid!!.isNotBlank())
        assertEquals(guest.vid, Auth.getAccount().vid)

        // A new start keeps the account: AUTO answers it without asking again.
        AuthImpl.memoryReset()
        // Memory is gone but the property file stays, as on a relaunch; Auth has to be initialized
        // again before AUTO.
        assertTrue(initialize().isSuccess)
        val (auto, same) = login(Auth.LoginType.AUTO)
        assertTrue(auto.isSuccess)
        assertEquals(guest.vid, same!!.vid)

        var loggedOut: ResultAPI? = null
        Auth.logout { loggedOut = it }
        assertTrue(awaitAnswer("logout") { loggedOut }.isSuccess)
        // After logout no account id is left.
        assertNull(Auth.getAccount().vid)
    }

    /** The SDK's host Activity comes up as Android does, then the [what] dialog it shows. */
    private fun hostedDialog(what: String): Dialog {
        val host = awaitAnswer("$what host") {
            // nextStartedActivity removes each intent it returns, so started activities other than
            // HiveUiActivity are dropped while waiting.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component?.className == HiveUiActivity::class.java.name }
        }
        // Building it with the waiting intent runs its lifecycle, after which the dialog comes up.
        Robolectric.buildActivity(HiveUiActivity::class.java, host).setup()
        // Waits for the latest dialog to be showing, not only created.
        return awaitAnswer(what) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
    }

    /** Asks for an account login: the login centre's host Activity comes up as Android does, then its page. */
    private fun loginCentre(answer: (ResultAPI, Auth.Account?) -> Unit): Dialog {
        Auth.login(Auth.LoginType.SELECT) { result, _, account -> answer(result, account) }
        return hostedDialog("login centre page")
    }

    @Test
    fun backToGameClosesTheLoginCentre() {
        assertTrue(initialize().isSuccess)
        var answer: ResultAPI? = null
        val centre = loginCentre { result, _ -> answer = result }
        val back = centre.findViewById<View>(Resource.getViewId(centre.context, "social_BackToGame"))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down then an up at the button's centre, as a tap delivers them.
            back.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, back.width / 2f, back.height / 2f, 0))
        }
        // It closes once the pressed look has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        // idleFor above moves the main looper's clock 150 ms so the delayed close runs; the login
        // then answers CANCELED.
        assertEquals(ResultAPI.CANCELED, awaitAnswer("login") { answer }.errorCode)
        assertFalse(centre.isShowing)
    }

    /** A new device (no guest session) picks an account: it signs in, and after a restart AUTO keeps it. */
    @Test
    fun pickOnANewDeviceSignsInToThePickedAccount() {
        assertTrue(initialize().isSuccess)
        var answer: Pair<ResultAPI, Auth.Account?>? = null
        val centre = loginCentre { result, account -> answer = result to account }
        // The member picks an account on the page, which hands it to the SDK through its link.
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        // The stub's pick link takes this device's did and vid a-1; redirects are off so the
        // Location header, the link the page would hand over, can be read.
        val pick = URL("${server.baseUrl}/logincenter/page/pick?did=$did&vid=a-1").openConnection() as HttpURLConnection
        pick.instanceFollowRedirects = false
        val page = centre.findViewById<WebView>(Resource.getViewId(centre.context, "social_HiveWebview"))
        // Hands that link to the page's WebViewClient as if the page had navigated to it.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, pick.getHeaderField("Location"))
        val (result, account) = awaitAnswer("login SELECT") { answer }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("a-1", account!!.vid)

        AuthImpl.memoryReset()
        assertTrue(initialize().isSuccess)
        // After a relaunch, AUTO restores the picked account.
        assertEquals("a-1", login(Auth.LoginType.AUTO).second!!.vid)
    }

    /** A pick the server refuses (the page never kept it) leaves no account for AUTO to restore. */
    @Test
    fun refusedPickLeavesNoAccountForAuto() {
        assertTrue(initialize().isSuccess)
        var answer: ResultAPI? = null
        val centre = loginCentre { result, _ -> answer = result }
        val page = centre.findViewById<WebView>(Resource.getViewId(centre.context, "social_HiveWebview"))
        // The link goes straight to the WebViewClient without the stub's pick page, so the server
        // never kept vid a-2.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "c2s://logincenter?vid=a-2")
        assertFalse(awaitAnswer("login SELECT") { answer }.isSuccess)

        AuthImpl.memoryReset()
        assertTrue(initialize().isSuccess)
        // AUTO then gives a guest account, not a-2.
        assertEquals("guest", login(Auth.LoginType.AUTO).second!!.vidType)
    }

    @Test
    fun initializeAnswersOnceItsNoticeIsClosed() {
        // The stub's get_notice reply carries a notice with the DONE action.
        server.route("/activeuser/get_notice") { Reply(JSONObject().put("errno", 0).put("notice", JSONObject().put("title", "Notice")
            .put("message", "Back soon.").put("button", "Close").put("action", Auth.AuthMaintenanceActionType.DONE.value))) }
        var answer: ResultAPI? = null
        Auth.initialize { answer = it }
        val notice = hostedDialog("notice")
        // Clicking the close button is what lets initialize answer.
        notice.findViewById<View>(Resource.getViewId(notice.context, "hive_default_popup_dialog_close")).performClick()
        assertTrue(awaitAnswer("initialize") { answer }.isSuccess)
        assertFalse(notice.isShowing)
    }

    @Test
    fun pickWhileThePageLoadsClosesItsLoadingNote() {
        assertTrue(initialize().isSuccess)
        var answer: ResultAPI? = null
        val centre = loginCentre { result, _ -> answer = result }
        val page = centre.findViewById<WebView>(Resource.getViewId(centre.context, "social_HiveWebview"))
        // Calling onPageStarted by hand shows the page's loading ProgressDialog, checked below.
        shadowOf(page).webViewClient.onPageStarted(page, server.baseUrl, null)
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is ProgressDialog && loading.isShowing)
        // A pick arriving while that note is up must still close it.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "c2s://logincenter?vid=a-2")
        awaitAnswer("login SELECT") { answer }
        assertFalse(loading.isShowing)
    }
}
