/*
 * Runs a real SignIn request through Protocol against a local StubServer, with the /authv4/signin
 * answer set to a chosen JSON body and headers before each call. The tests then check the
 * SignInResponse fields. setUp points Configuration.mirrorUrl at a fresh server, and tearDown
 * closes it and clears the URL, so no test sees another's server.
 */
package com.prilerex.hiveprotocol.authv4

import com.galvivo.stubserver.Reply
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hiveprotocol.Protocol
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * How a sign-in answer is read: the result_code kinds, a missing code, the block notice and the
 * player token in the Authorization header.
 */
@RunWith(RobolectricTestRunner::class)
class AuthV4ResponseTest {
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
        Configuration.mirrorUrl = null
    }

    /**
     * Content-Type is added last, so it overrides any value the caller passes. Routing the same
     * path again must replace the earlier answer, since missingOrFailingCodeIsNoSuccess answers
     * twice in one test.
     */
    private fun answer(body: JSONObject, headers: Map<String, String> = emptyMap()): SignIn.SignInResponse {
        server.route("/authv4/signin") { Reply(200, body.toString(), headers + ("Content-Type" to "application/json")) }
        return Protocol<SignIn>().request().response
    }

    @Test
    fun successCarriesPlayerAndToken() {
        val response = answer(
            JSONObject().put("result_code", 0).put("data", JSONObject().put("player_id", 42L)),
            mapOf("Authorization" to "token-1")
        )
        assertTrue(response.isSuccess)
        // A success answer is expected to expose the data object and the raw Authorization header
        // unchanged.
        assertEquals(42L, response.data!!.getLong("player_id"))
        assertEquals("token-1", response.header["Authorization"])
    }

    @Test
    fun missingOrFailingCodeIsNoSuccess() {
        // A 200 answer without result_code must not count as a signed-in player.
        val noCode = answer(JSONObject().put("data", JSONObject().put("player_id", 1L)))
        assertFalse(noCode.isSuccess)
        // data must be null even though the body carried a player, so no player id can be read
        // from an answer that lacks result_code.
        assertEquals(AuthV4.AuthV4Response.NO_RESULT_CODE, noCode.resultCode)
        assertNull(noCode.data)

        val conflict = answer(JSONObject().put("result_code", 1002).put("result_msg", "conflict"))
        assertFalse(conflict.isSuccess)
        assertEquals("conflict", conflict.resultMsg)
    }

    @Test
    fun blockNoticeIsReadOnlyWhenSent() {
        val blocked = answer(
            JSONObject().put("result_code", 2001).put(
                "block", JSONObject().put("title", "T").put("msg", "M").put("action", 2).put("remaining_time", 30)
            )
        )
        // setBlacklistData both fills and reports: it returns true here, with title, action and
        // remaining_time copied from the block object.
        assertTrue(blocked.setBlacklistData())
        assertEquals("T", blocked.blockTitle)
        assertEquals(2, blocked.blockAction)
        assertEquals(30, blocked.remainingTime)

        // A success answer with no block object gives false.
        assertFalse(answer(JSONObject().put("result_code", 0)).setBlacklistData())
    }
}
