/*
 * Robolectric tests that drive C2SModuleSocial's static calls with JSON strings against a
 * StubServer. Each call returns a code at once, where Success only means accepted, and the result
 * arrives later through the completion handler, which the tests wait for by running the main
 * looper. setUp resets the SDK and points it at the stub, so routes set with server.route decide
 * the replies.
 */
package com.daldavel.module

import android.app.Activity
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.auth.TermsDialog
import com.galvivo.awaitAnswer
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.stubserver.Reply
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The engine bridge as an engine calls it: JSON in, results through the completion handler. */
@RunWith(RobolectricTestRunner::class)
class C2SModuleSocialTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        // a fresh start: no AuthV4 setup left by an earlier test (its did would be the device's)
        HiveLifecycle.isSetup = false
        // Hands HiveActivity an Activity that Robolectric has taken through setup() before any
        // module call.
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        // Drops the module's social object from an earlier test, so initStatus reflects only this
        // test's calls.
        C2SModule.social = null
    }

    @After
    fun tearDown() {
        Configuration.mirrorUrl = null
        server.close()
    }

    /**
     * Returns the (argument, error) pair the handler receives; the call's own code must be
     * Success, meaning only that it was accepted.
     */
    private fun initialize(json: String): Pair<C2SModuleArgument?, C2SModuleError?> {
        var answer: Pair<C2SModuleArgument?, C2SModuleError?>? = null
        val returned = C2SModuleSocial.Initialize(json) { arg, err -> answer = arg to err }
        assertEquals(C2SModuleError.Code.Success, returned.code)
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s: each pass runs what is queued on the main looper, where the answer
        // is delivered, then sleeps 10 ms for background work.
        while (answer == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer ?: throw AssertionError("Initialize never completed")
    }

    @Test
    fun initializeCompletesWithTheRegisteredDevice() {
        server.route("/activeuser/update_did") { Reply(JSONObject().put("errno", 0).put("did", "did-42")) }
        val (arg, err) = initialize("""{"appId":"com.example.game","Sns":{},"Push":{},"Promotion":{}}""")
        assertTrue(err == null || err.code == C2SModuleError.Code.Success)
        assertEquals("did-42", arg!!.getString("did"))
        assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.Initted, C2SModule.social.initStatus)
    }

    @Test
    fun initializeWhileOneRunsIsRefusedAndLaterCallsGetTheirOwnAnswer() {
        val json = """{"appId":"com.example.game","Sns":{},"Push":{},"Promotion":{}}"""
        var first: C2SModuleError? = null
        // err ?: C2SModuleError() stores a non-null value even when success comes with no error,
        // so the wait below ends on any answer.
        assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize(json) { _, err -> first = err ?: C2SModuleError() }.code)
        // A second call while the first still runs is refused at once with OperationPending.
        assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSocial.Initialize(json) { _, _ -> }.code)
        awaitAnswer("first Initialize") { first }
        // a restart after startup: the same refusal while it runs, and its own answer
        var restart: C2SModuleArgument? = null
        // Once the first has answered, Initialize is accepted again, and it again refuses a call
        // made while it runs.
        assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize(json) { arg, _ -> restart = arg }.code)
        assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSocial.Initialize(json) { _, _ -> }.code)
        // No route is set for update_did here, so only a non-blank did is checked.
        assertTrue(awaitAnswer("restart") { restart }.getString("did").isNotBlank())
    }

    @Test
    fun refusedDeviceFailsAndInitializeCanStartAgain() {
        server.route("/activeuser/update_did") { Reply(JSONObject().put("errno", 1).put("error", "refused")) }
        val (_, err) = initialize("""{"appId":"com.example.game"}""")
        assertEquals(C2SModuleError.Code.FailOperation, err!!.code)
        assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.None, C2SModule.social.initStatus)
    }

    @Test
    fun termsAfterInitializeAnswerAndTheCountryIsThenTheServers() {
        initialize("""{"appId":"com.example.game","Sns":{},"Push":{},"Promotion":{}}""")
        var answer: Pair<C2SModuleArgument?, C2SModuleError?>? = null
        assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Show("""{"type":"terms"}""") { arg, err -> answer = arg to err }.code)
        // Android's part: the SDK's activity of the terms page comes up; the user closes the page
        val started = awaitAnswer("terms page started") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        // The started intent builds HiveUiActivity as Android would, which brings up the terms
        // dialog; dismissing it plays the user closing the page.
        Robolectric.buildActivity(HiveUiActivity::class.java, started).setup()
        (ShadowDialog.getLatestDialog() as TermsDialog).dismiss()
        val (arg, err) = awaitAnswer("terms answered") { answer }
        assertTrue(err == null || err.code == C2SModuleError.Code.Success)
        assertEquals("terms", arg!!.getString("type"))
        // the server reports the country of the device's request
        val sent = server.calls.single { it.path == "/activeuser/get_agreement" }.json.optString("country")
        // single{} fails unless exactly one get_agreement call was made; the country in that
        // request must match what GetHiveCountryCode gives.
        assertEquals(sent, C2SModuleSocial.GetHiveCountryCode())
    }

    @Test
    fun badCallsAnswerAtOnce() {
        // Malformed JSON is refused in the returned code, with no handler needed.
        assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSocial.Initialize("{not json", null).code)
        // Show before any Initialize, without a type
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSocial.Show("{}", null).code)
    }
}
