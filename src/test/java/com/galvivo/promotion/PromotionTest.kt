/*
 * Runs the Promotion API under Robolectric against a local StubServer, starting the way the app
 * starts: the init content provider, the server address, a registered Activity and AuthV4 marked
 * as set up. Views that open in the SDK's own UI activity are driven through openNews or
 * startedUi, which build that activity from the Intent the host activity started. Each test works
 * with the dialogs that ShadowDialog reports, finding views by resource name through
 * Resource.getViewId. It checks the listener events it collects and the requests the server
 * received, and some tests first replace the server's answer with answerViews or change its stored
 * state.
 */
package com.galvivo.promotion

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.awaitAnswer
import com.galvivo.latestDialogWebView
import com.galvivo.base.Resource
import com.galvivo.stubserver.Reply
import com.galvivo.stubserver.StubServer
import com.nostra13.universalimageloader.core.ImageLoader
import com.prilerex.hivecore.Configuration
import com.galvivo.base.HiveInitProvider
import com.prilerex.hivecore.Scheme
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Promotion as a game uses it, against the server stand-in: news and image banners, banner and
 * badge info, the review popup (which must open again after it was answered), and deep links
 * handed to the game.
 */
@RunWith(RobolectricTestRunner::class)
class PromotionTest {

    private lateinit var server: StubServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // what Android does at the app's start
        Robolectric.setupContentProvider(HiveInitProvider::class.java, "com.galvivo.hiveinitprovider")
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        Configuration.appId = "com.example.game"
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity, null)
        // Marks AuthV4 as already set up so most tests can skip AuthV4.setup;
        // invitationDataNamesTheSignedInPlayer turns it off to run setup for real.
        AuthV4Impl.isSetup = true
    }

    @After
    fun tearDown() = server.close()


    /** Opens the news view (or [type]) as a game does; returns its UI activity once OPENED was reported. */
    private fun openNews(events: MutableList<Promotion.PromotionViewResultType>,
                         type: Promotion.PromotionViewType = Promotion.PromotionViewType.NEWS): Activity {
        // Every result type is appended in order, so callers can assert the whole sequence, such
        // as OPENED then CLOSED.
        Promotion.showPromotion(type, true) { _, t -> events += t }
        // the SDK's UI activity the view opens in, created as Android would
        val started = awaitAnswer("ui activity started") { shadowOf(activity).nextStartedActivity }
        @Suppress("UNCHECKED_CAST")
        val uiClass = Class.forName(started.component!!.className) as Class<Activity>
        // Building the activity from the started Intent hands it the Intent's extras, as a real
        // launch would.
        val ui = Robolectric.buildActivity(uiClass, started).setup().get()
        // Returning only after OPENED means the view's dialog already exists when the caller looks
        // it up.
        awaitAnswer("opened") { events.takeIf { Promotion.PromotionViewResultType.OPENED in it } }
        return ui
    }

    @Test
    fun newsOpensInTheUiActivityAndItsCloseButtonClosesIt() {
        val events = mutableListOf<Promotion.PromotionViewResultType>()
        val ui = openNews(events)
        val dialog = ShadowDialog.getLatestDialog()
        // View ids are resolved by name against the UI activity that owns the dialog.
        dialog.findViewById<View>(Resource.getViewId(ui, "iv_promotion_view_full_close_button")).performClick()
        awaitAnswer("closed") { events.takeIf { Promotion.PromotionViewResultType.CLOSED in it } }
        // Closing the view is expected to finish the UI activity too.
        assertTrue(ui.isFinishing)
        val init = server.calls.first { it.path == "/promotion/v2/init" }
        // The init request names the view type that was asked for, "news" here.
        assertEquals("news", init.json.getJSONObject("promotion").getString("type_webview"))
    }

    @Test
    fun bannerShowsItsImageAndAnswersWhenClosed() {
        // what setup does: it fetches the banners' images ahead (a banner shows only fetched ones)
        PromotionImpl.initialize()
        // The image URLs under the server's base URL that the server's two banners are expected to
        // use.
        val images = listOf(121, 122).map { "${server.baseUrl}/promotion/image/$it.png" }
        // takeIf turns false into null, so the wait goes on until both images are in ImageLoader's
        // disk cache.
        awaitAnswer("images fetched") {
            images.all { ImageLoader.getInstance().diskCache.get(it)?.exists() == true }.takeIf { it }
        }
        val events = mutableListOf<Promotion.PromotionViewResultType>()
        val ui = openNews(events, Promotion.PromotionViewType.BANNER)
        // the server's two banners, one after the other: each shows its image until closed
        repeat(2) { n ->
            val dialog = ShadowDialog.getLatestDialog()
            // The image view is looked up again in each round, after the next banner has replaced
            // the one before.
            val image = dialog.findViewById<ImageView>(Resource.getViewId(ui, "promotion_view_custom_imageview"))
            // The bitmap loads asynchronously, so the test waits until the view holds one and is
            // shown.
            awaitAnswer("banner ${n + 1} image") { (image.drawable as? BitmapDrawable)?.takeIf { image.isShown } }
            val close = dialog.findViewById<View>(Resource.getViewId(ui, "promotion_view_banner_close_btn"))
            close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            // the close follows the button's animation
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        awaitAnswer("closed") { events.takeIf { Promotion.PromotionViewResultType.CLOSED in it } }
        // Two closes still give exactly one OPENED and one CLOSED, so moving on to the second
        // banner reports nothing extra.
        assertEquals(listOf(Promotion.PromotionViewResultType.OPENED, Promotion.PromotionViewResultType.CLOSED), events)
        assertTrue(ui.isFinishing)
    }

    @Test
    fun videoLinkPlaysTheVideoAndItsEndIsLogged() {
        val events = mutableListOf<Promotion.PromotionViewResultType>()
        val ui = openNews(events)
        // The layout's root view is found by id, and its parent is the PromotionView that handles
        // the page's schemes.
        val root = ShadowDialog.getLatestDialog().findViewById<View>(Resource.getViewId(ui, "promotion_view_full_root"))
        // the page's video link, as the web view hands it over
        (root.parent as PromotionView).processPromotionScheme(
            Scheme("hive", "video", null, mutableMapOf("videoId" to "abc123"), "hive://video?videoId=abc123"))
        // The video is started for a result from the UI activity, carrying the videoId from the
        // scheme.
        val play = shadowOf(ui).nextStartedActivityForResult
        assertEquals(PromotionVideoActivity::class.java.name, play.intent.component!!.className)
        assertEquals("abc123", play.intent.getStringExtra("videoId"))
        // START_PLAYBACK is already reported once the player activity is started.
        assertEquals(listOf(Promotion.PromotionViewResultType.OPENED, Promotion.PromotionViewResultType.START_PLAYBACK), events)

        // Hands the player's finished result back to the UI activity, as the system would after
        // the player closes.
        shadowOf(ui).receiveResult(play.intent, Activity.RESULT_OK,
            Intent().putExtra("result", PromotionVideoActivity.VIDEO_PLAY_FINISHED))
        awaitAnswer("playback finished") { events.takeIf { Promotion.PromotionViewResultType.FINISH_PLAYBACK in it } }
        // lastOrNull picks the newest video_end call, and awaitAnswer waits because the log may
        // arrive after the event.
        val end = awaitAnswer("video end log") { server.calls.lastOrNull { it.path == "/promotion/v2/video_end" } }
        assertEquals(101, end.json.getJSONObject("promotion").getInt("pid"))
        // the player closes the news, so that the next view may open
        ShadowDialog.getLatestDialog().findViewById<View>(Resource.getViewId(ui, "iv_promotion_view_full_close_button")).performClick()
        awaitAnswer("closed") { events.takeIf { Promotion.PromotionViewResultType.CLOSED in it } }
    }

    @Test
    fun uaShareCopiesTheInvitationAndReportsOnDismiss() {
        val shared = mutableListOf<ResultAPI>()
        Promotion.showUAShare("Join me", "http://127.0.0.1/inv?c=1") { shared += it }
        // Idling the main looper shows the share dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // no share app is installed here: the buttons are SMS, then URL (copy)
        val url = (dialog.findViewById<ViewGroup>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row1"))
            .getChildAt(1) as ViewGroup).getChildAt(0)
        // The second cell of the first button row holds the URL button, whose first child is
        // clicked.
        url.performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text is the message, a newline, then the link with an st parameter added.
        assertEquals("Join me\nhttp://127.0.0.1/inv?c=1&st=14", clip.getItemAt(0).text.toString())
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing the dialog reports exactly once, with success.
        assertEquals(1, shared.size)
        assertTrue(shared[0].isSuccess)
    }

    @Test
    fun invitationDataNamesTheSignedInPlayer() {
        var invitation: Pair<ResultAPI, Promotion.AppInvitationData?>? = null
        Promotion.getAppInvitationData { r, d -> invitation = r to d }
        // Before any sign-in the invitation request is expected to fail.
        assertTrue("needs a player", !awaitAnswer("guest's invitation") { invitation }.first.isSuccess)

        // as a game does: setup, then a guest sign-in
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // With isSetup off, AuthV4.setup runs its full path, and READ_PHONE_STATE was granted just
        // before it.
        AuthV4Impl.isSetup = false
        var setup: ResultAPI? = null
        AuthV4.setup { r, _, _, _ -> setup = r }
        // Each poll also builds UserAgreeDialog if setup has started it, since Robolectric only
        // records started activities; polling ends once setup answers.
        assertTrue(awaitAnswer("setup") {
            // the permission step's screen, started as Android would
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component?.className == UserAgreeDialog::class.java.name }
                ?.let { Robolectric.buildActivity(UserAgreeDialog::class.java, it).setup() }
            setup
        }.isSuccess)
        var player: AuthV4.PlayerInfo? = null
        AuthV4.signIn(AuthV4.ProviderType.GUEST) { _, p -> player = p }
        val playerId = awaitAnswer("guest sign-in") { player }.playerId

        // Clearing the old failure makes awaitAnswer wait for the new answer.
        invitation = null
        Promotion.getAppInvitationData { r, d -> invitation = r to d }
        val (result, data) = awaitAnswer("invitation") { invitation }
        assertTrue(result.toString(), result.isSuccess)
        // The invite link is expected to end with an inviter parameter naming the guest's
        // playerId.
        assertTrue(data!!.inviteLink, data.inviteLink.endsWith("inviter=$playerId"))
    }

    @Test
    fun bannerInfoIsFilteredByCampaignAndBannerType() {
        var answer: Pair<ResultAPI, ArrayList<Promotion.PromotionBanner>?>? = null
        // The answer is asked for the EVENT campaign and the GREAT banner type only.
        Promotion.getBannerInfo(Promotion.PromotionCampaignType.EVENT, Promotion.PromotionBannerType.GREAT) { r, l -> answer = r to l }
        val (result, banners) = awaitAnswer("banner info") { answer }
        assertTrue(result.toString(), result.isSuccess)
        // Only banner 301 is expected to pass both filters.
        assertEquals(listOf(301), banners!!.map { it.pid })
        // Banner image URLs are expected to point at the local server.
        assertTrue(banners[0].imageUrl.startsWith(server.baseUrl))
    }

    @Test
    fun badgesShowUntilTheirViewIsOpened() {
        // Returns only the badge targets, in the order the answer gives them.
        fun badges(): List<Promotion.PromotionBadgeTarget> {
            var answer: ArrayList<Promotion.PromotionBadgeInfo>? = null
            Promotion.getBadgeInfo { _, l -> answer = l }
            return awaitAnswer("badge info") { answer }.map { it.target }
        }
        // as on a fresh install: neither view was opened (another test may have opened news)
        for (t in listOf("NEWS", "NOTICE")) com.galvivo.base.Property.INSTANCE.setValue(PromotionKeys.BADGE_READ_AT + t, "")
        // With both read marks cleared, both NEWS and NOTICE carry badges.
        assertEquals(listOf(Promotion.PromotionBadgeTarget.NEWS, Promotion.PromotionBadgeTarget.NOTICE), badges())
        // Recording a NEWS request clears its badge, so only NOTICE is left.
        PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS, null)
        assertEquals(listOf(Promotion.PromotionBadgeTarget.NOTICE), badges())
    }

    @Test
    fun reviewPopupOpensAgainAfterItWasAnswered() {
        // Each round collects its own events, so the second round shows that the popup opens and
        // closes again.
        repeat(2) { round ->
            val events = mutableListOf<Promotion.PromotionViewResultType>()
            Promotion.showReview { _, type -> events += type }
            awaitAnswer("review opened ($round)") { events.takeIf { Promotion.PromotionViewResultType.OPENED in it } }
            val dialog = ShadowDialog.getLatestDialog()
            // The sub button answers the popup, and the click log records it as "next".
            dialog.findViewById<View>(Resource.getViewId(activity, "hive_default_popup_dialog_sub_button")).performClick()
            val closed = awaitAnswer("review closed ($round)") { events.takeIf { Promotion.PromotionViewResultType.CLOSED in it } }
            assertEquals(listOf(Promotion.PromotionViewResultType.OPENED, Promotion.PromotionViewResultType.CLOSED), closed)
        }
        // Only the newest review_click call is checked.
        val click = awaitAnswer("review click log") { server.calls.lastOrNull { it.path == "/promotion/v2/review_click" } }
        assertEquals("next", click.json.getJSONObject("promotion").getString("type_button"))
    }

    @Test
    fun exitPopupCloseControlCancelsAndIsLogged() {
        val events = mutableListOf<Promotion.PromotionViewResultType>()
        Promotion.showExit { _, type -> events += type }
        awaitAnswer("exit opened") { events.takeIf { Promotion.PromotionViewResultType.OPENED in it } }
        val dialog = ShadowDialog.getLatestDialog()
        // The close control dismisses the exit popup, reports CLOSED and is logged as "cancel".
        dialog.findViewById<View>(Resource.getViewId(activity, "hive_default_popup_dialog_close")).performClick()
        awaitAnswer("exit closed") { events.takeIf { Promotion.PromotionViewResultType.CLOSED in it } }
        assertTrue(!dialog.isShowing)
        val click = awaitAnswer("exit click log") { server.calls.lastOrNull { it.path == "/promotion/v2/more_games_click" } }
        assertEquals("cancel", click.json.getJSONObject("promotion").getString("type_button"))
    }

    @Test
    fun setupFetchesTheOfferwallState() {
        // The server's promo state is set before initialize fetches it; the test expects a state
        // of 0 to read back as DISABLED.
        server.state("promo") { com.galvivo.stubserver.PromoState() }.offerwallState = 0
        PromotionImpl.initialize()
        // The state is fetched asynchronously, so the test waits until it reads DISABLED.
        awaitAnswer("offerwall state") { Promotion.getOfferwallState().takeIf { it == Promotion.OfferwallState.DISABLED } }
    }

    @Test
    fun gameDeepLinkReachesTheEngagementListener() {
        val events = mutableListOf<String>()
        // Each event becomes "type state param"; trim drops the trailing space when param is null,
        // so events compare as plain strings.
        Promotion.setEngagementListener { _, type, state, param -> events += "$type $state ${param ?: ""}".trim() }
        // Logged-in and ready are both set before processURI is called.
        PromotionImpl.setLoggedIn(true)
        assertTrue(Promotion.setEngagementReady(true).isSuccess)

        // processURI is expected to take the interwork game URI.
        assertTrue(Promotion.processURI("interwork://game/reward?item=3"))
        // The listener is expected to be called exactly four times.
        awaitAnswer("engagement") { events.takeIf { it.size == 4 } }
        val item = JSONObject().put("api", "/reward").put("param", "item=3")
        assertEquals(listOf("EVENT_TYPE BEGIN", "EVENT START $item", "EVENT END $item", "EVENT_TYPE FINISH"), events)
    }

    /** The SDK's UI activity that a view opens in, created as Android would. */
    private fun startedUi(): Activity {
        // Works like openNews but leaves the wait for OPENED, or for the answer, to the caller.
        val started = awaitAnswer("ui activity started") { shadowOf(activity).nextStartedActivity }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
    }

    /** The server answers views with [entries] (none by default). */
    private fun answerViews(vararg entries: JSONObject) = server.route("/promotion/v2/init") {
        // A successful init reply whose count matches the entries and which has no banner images;
        // with no entries there is nothing to show.
        Reply(JSONObject().put("result_code", 200).put("result_message", "success").put("count", entries.size)
            .put("webview", JSONArray(entries.toList())).put("banner_image_list", JSONArray()))
    }

    @Test
    fun customContentsAndOfferwallWithNothingToShowClose() {
        answerViews()
        // Both start functions run through the same loop body.
        val starts = listOf<(Promotion.PromotionViewListener) -> Unit>(
            { Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "k1", it) }, { Promotion.showOfferwall(it) })
        for (start in starts) {
            var answer: Pair<ResultAPI, Promotion.PromotionViewResultType>? = null
            start(Promotion.PromotionViewListener { r, t -> answer = r to t })
            // The UI activity has to be built before the view can answer; with nothing to show it
            // answers CLOSED with no tap.
            startedUi()
            val (result, type) = awaitAnswer("closed") { answer }
            assertEquals(Promotion.PromotionViewResultType.CLOSED, type)
            assertTrue(result.toString(), result.isSuccess)
        }
    }

    @Test
    fun webBannerWithBannerDetailShowsItsPage() {
        // One entry of type banner_detail with web_banner use set to 1, which is expected to build
        // a web view banner.
        answerViews(JSONObject().put("url", "${server.baseUrl}/promotion/page/banner?pid=121").put("type_webview", "banner_detail")
            .put("pid", 121).put("style", "banner").put("web_banner", JSONObject().put("use", 1))
            .put("banner_detail", JSONObject().put("image", "${server.baseUrl}/promotion/image/121.png")))
        val events = mutableListOf<Promotion.PromotionViewResultType>()
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, true) { _, t -> events += t }
        val ui = startedUi()
        awaitAnswer("opened") { events.takeIf { Promotion.PromotionViewResultType.OPENED in it } }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("web banner not built", dialog.findViewById<View>(Resource.getViewId(ui, "promotion_view_custom_webview")) != null)
        val close = dialog.findViewById<View>(Resource.getViewId(ui, "promotion_view_banner_close_btn"))
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The close comes after the button's animation, so the looper is run ahead by 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        awaitAnswer("closed") { events.takeIf { Promotion.PromotionViewResultType.CLOSED in it } }
    }

    @Test
    @Config(qualifiers = "land")
    fun customViewKeepsLandscapeAfterItsVideo() {
        val events = mutableListOf<Promotion.PromotionViewResultType>()
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "k1") { _, t -> events += t }
        val ui = startedUi()
        awaitAnswer("opened") { events.takeIf { Promotion.PromotionViewResultType.OPENED in it } }
        // The close button is found before the video starts, and the layout's root is found
        // through its rootView.
        val close = ShadowDialog.getLatestDialog().findViewById<View>(Resource.getViewId(ui, "promotion_customview_v2_btn_close"))
        (close.rootView.findViewById<View>(Resource.getViewId(ui, "promotion_customview_v2_root")).parent as PromotionView).processPromotionScheme(
            Scheme("hive", "video", null, mutableMapOf("videoId" to "abc123"), "hive://video?videoId=abc123"))
        // Feeds the player's finished result back to the UI activity.
        shadowOf(ui).receiveResult(shadowOf(ui).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("result", PromotionVideoActivity.VIDEO_PLAY_FINISHED))
        awaitAnswer("playback finished") { events.takeIf { Promotion.PromotionViewResultType.FINISH_PLAYBACK in it } }
        // After playback the UI activity still asks for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ui.requestedOrientation)
        close.performClick()
        awaitAnswer("closed") { events.takeIf { Promotion.PromotionViewResultType.CLOSED in it } }
    }

    @Test
    fun mailLinkInTheNewsViewIsLeftToTheWebView() {
        val events = mutableListOf<Promotion.PromotionViewResultType>()
        val ui = openNews(events)
        val dialog = ShadowDialog.getLatestDialog()
        val web = latestDialogWebView()
        // A request built by hand for a mail link in the main frame, made with a user gesture.
        val link = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("mailto:help@example.com")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The finally block closes the news view even when the assertion fails, so CLOSED is still
        // reported.
        try {
            // false means the client leaves the mail link for the WebView to load itself.
            assertEquals(false, shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        } finally {
            dialog.findViewById<View>(Resource.getViewId(ui, "iv_promotion_view_full_close_button")).performClick()
        }
        awaitAnswer("closed") { events.takeIf { Promotion.PromotionViewResultType.CLOSED in it } }
    }

    @Test
    fun invalidCertificateCancelsTheLoad() {
        // A bare WebView, because HiveWebViewClient is called directly here.
        val web = android.webkit.WebView(activity)
        var answer: String? = null
        // The handler records which of proceed or cancel the client calls.
        val handler = object : android.webkit.SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        @Suppress("DEPRECATION")
        val cert = android.net.http.SslCertificate("a", "b", "2020-01-01", "2030-01-01")
        com.prilerex.hivecore.HiveWebViewClient().onReceivedSslError(web, handler,
            android.net.http.SslError(android.net.http.SslError.SSL_INVALID, cert, "https://example.com/"))
        // A certificate error of kind SSL_INVALID is expected to cancel the load.
        assertEquals("cancel", answer)
    }
}
