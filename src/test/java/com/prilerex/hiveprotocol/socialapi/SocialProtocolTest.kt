/*
 * Sends social requests through Protocol to a local StubServer, which setUp starts and points
 * Configuration.mirrorUrl at, and checks the parsed responses. Before sending, asUser puts a
 * session cookie into the request's params. The second test moves mirrorUrl to an unknown path to
 * get an answer with no result_code.
 */
package com.prilerex.hiveprotocol.socialapi

import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGame
import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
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

/** The social requests' envelope (result_code 0 only) and payloads, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialProtocolTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
    }

    @After
    fun tearDown() {
        // Resetting mirrorUrl here also undoes the /nowhere URL set by
        // refusedOrMissingResultCodeFails.
        Configuration.mirrorUrl = null
        server.close()
    }

    /**
     * apply returns the same Protocol, so the call chains into request(). The session travels
     * under KEY_cookies as a JSON object with one peppermint entry.
     */
    private fun <T : SocialApi> Protocol<T>.asUser(session: String) = apply {
        setParam(HiveKeys.KEY_cookies, JSONObject().put("peppermint", session))
    }

    @Test
    fun friendListAndMessageToAFriend() {
        val friends = Protocol { FriendsInGame() }.asUser("s1").request().response
        assertTrue(friends.isSuccess)
        // The test expects two friends, the first marked as a game friend, and sends the message
        // to that first friend's uid.
        val list = friends.getFriendJsonArray()!!
        assertEquals(2, list.length())
        assertTrue(list.getJSONObject(0).getBoolean("game_friend"))

        val write = Protocol { MessageWrite() }.asUser("s1")
        write.setParam(HiveKeys.KEY_uid, list.getJSONObject(0).getString("uid"))
        write.setParam(HiveKeys.KEY_message, "hi")
        assertTrue(write.request().response.isSuccess)
    }

    @Test
    fun refusedOrMissingResultCodeFails() {
        // the server refuses a message without receivers: its code and message come through
        val refused = Protocol { MessageWrite() }.asUser("s1").request().response
        assertFalse(refused.isSuccess)
        assertEquals(400, refused.resultCode)
        assertEquals("no receiver", refused.errorMsg)

        // no such endpoint: no result_code at all
        Configuration.mirrorUrl = server.baseUrl + "/nowhere"
        // UserMe is sent without asUser. What fails here is the missing result_code, which the
        // response must report as -1.
        val missing = Protocol { UserMe() }.request().response
        assertFalse(missing.isSuccess)
        assertEquals(-1, missing.resultCode)
    }
}
