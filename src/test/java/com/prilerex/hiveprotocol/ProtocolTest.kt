package com.prilerex.hiveprotocol

import com.galvivo.stubserver.Reply
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.cache.HiveResourceLoader
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.activeuser.UpdateDid
import com.prilerex.hiveprotocol.promotionv2.Review
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A request through Protocol and Network against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
    }

    @After
    fun tearDown() {
        server.close()
        // Cleared so that no later test sends requests to this closed server.
        Configuration.mirrorUrl = null
    }

    @Test
    fun successSendsBodyAndParsesAnswer() {
        server.route("/promotion/v2/review") { call ->
            // echo a body field back, so the answer proves what was sent
            Reply(JSONObject().put("result_code", 200).put("state", 1)
                .put("url", call.json.getJSONObject("promotion").getString("from"))
                .put("label", JSONObject().put("title", "T")))
        }
        val protocol = Protocol<Review>()
        // KEY_promotion becomes the promotion object in the JSON body, where the route reads
        // "from".
        protocol.setParam(HiveKeys.KEY_promotion, JSONObject().put("from", "game"))
        protocol.setHeader("X-Test", "1")
        // The argument-less request blocks and returns the parsed Review.
        val review = protocol.request()

        assertTrue(review.response.isSuccess)
        assertEquals("game", review.response.url)
        // The label object sent holds only a title, yet labelNext is "next", so the value is
        // expected to come from a default.
        assertEquals("next", review.response.labelNext)
        // single() also fails if more than one call was sent.
        val sent = server.calls.single()
        assertEquals("1", sent.header("X-Test"))
        // the base class adds the global parameters in a user object
        assertEquals(Configuration.appId, sent.json.getJSONObject("user").getString("appid"))
    }

    @Test
    fun callbackFormAndErrnoDecideActiveUserSuccess() {
        server.route("/activeuser/update_did") { call ->
            val did = call.json.optString("did")
            // Answers errno 100 for an empty did and 0 otherwise, echoing the did back.
            Reply(JSONObject().put("errno", if (did.isEmpty()) 100 else 0).put("did", did))
        }
        fun send(did: String?): UpdateDid {
            val latch = CountDownLatch(1)
            var answer: UpdateDid? = null
            // Callback form of request; the latch waits up to 10 s for the answer.
            Protocol<UpdateDid>().apply { setParam(HiveKeys.KEY_did, did) }.request { answer = it; latch.countDown() }
            assertTrue(latch.await(10, TimeUnit.SECONDS))
            return answer!!
        }
        assertEquals("d-1", send("d-1").response.did)
        // A null did reaches the server empty or absent, so it answers errno 100: the transport
        // result succeeds while isSuccess() is false.
        send(null).response.let {
            assertTrue(it.result.isSuccess)
            assertFalse(it.isSuccess())
            assertEquals(100, it.errno)
        }
    }

    @Test
    fun non200AnswerFails() {
        server.route("/promotion/v2/review") { Reply(500, "down") }
        val review = Protocol<Review>().request()

        assertEquals(500, review.response.httpStatusCode)
        assertTrue(review.response.result.isFailure)
        assertFalse(review.response.isSuccess())
        // state stays -1 when no body was parsed.
        assertEquals(-1, review.response.state)
    }

    @Test
    fun refusedConnectionFails() {
        // Binds a free port and closes it straight away, so nothing is expected to listen there.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        Configuration.mirrorUrl = "http://127.0.0.1:$closedPort"
        val review = Protocol<Review>().request()

        // With no connection there is no HTTP status, so httpStatusCode is -1 and the code is
        // Unknown.
        assertEquals(Result.Code.Unknown, review.response.result.code)
        assertEquals(-1, review.response.httpStatusCode)
        assertFalse(review.response.isSuccess)
    }

    @Test
    fun resourceMissIsFetchedIntoTheCache() {
        server.route("/res/a.png") { Reply(200, headers = mapOf("Content-Type" to "image/png"), bytes = byteArrayOf(1, 2, 3)) }
        val url = "${server.baseUrl}/res/a.png"
        // The first read misses and returns null; the miss is what starts the fetch into the
        // cache.
        assertEquals(null, HiveResourceLoader.loadResourceImmediately(url))
        // Polls until the cached bytes appear, then compares them with the three bytes the route
        // served.
        com.galvivo.awaitAnswer("cached") { HiveResourceLoader.loadResourceImmediately(url) }
            .let { assertEquals(listOf<Byte>(1, 2, 3), it.toList()) }
    }
}
