package com.galvivo.auth

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.awaitAnswer
import com.galvivo.base.Property
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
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

/** The older sign-in (Auth) as a game uses it: initialize, guest login, logout. */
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
        Property.INSTANCE.deletePropertyFile()
    }

    @After
    fun tearDown() {
        AuthImpl.memoryReset()
        Property.INSTANCE.deletePropertyFile()
        server.close()
    }


    private fun initialize(): ResultAPI {
        var answer: ResultAPI? = null
        Auth.initialize { answer = it }
        return awaitAnswer("initialize") { answer }
    }

    private fun login(type: Auth.LoginType): Pair<ResultAPI, Auth.Account?> {
        var answer: Pair<ResultAPI, Auth.Account?>? = null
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
        assertTrue(initialize().isSuccess)
        val (auto, same) = login(Auth.LoginType.AUTO)
        assertTrue(auto.isSuccess)
        assertEquals(guest.vid, same!!.vid)

        var loggedOut: ResultAPI? = null
        Auth.logout { loggedOut = it }
        assertTrue(awaitAnswer("logout") { loggedOut }.isSuccess)
        assertNull(Auth.getAccount().vid)
    }
}
