/*
 * Tests a game's first start through GameSession, opened with use{} so it is closed after each
 * test: setup then a guest sign-in, and an install-referrer broadcast followed until the stub
 * server holds it.
 */
package com.example.game

import android.content.Intent
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.awaitAnswer
import com.galvivo.installreferrer.ReferrerService
import com.galvivo.stubserver.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start as a game makes it: setup, then guest sign-in, and the install referrer's broadcast,
 * through the facades and the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class GameStartTest {
    @Test
    fun setupThenGuestSignInGivesThePlayerTheServerIssuedForThisDevice() = GameSession().use { game ->
        val setup = game.setup()
        assertTrue(setup.result.isSuccess)
        // A first setup reports no automatic sign-in and lists GUEST among its providers.
        assertFalse(setup.isAutoSignIn)
        assertTrue(AuthV4.ProviderType.GUEST in setup.providers.orEmpty())

        val (result, player) = game.signIn(AuthV4.ProviderType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        // The player must carry the did that setup reported, plus a positive id and a non-empty
        // token.
        assertEquals(setup.did, player!!.did)
        assertTrue(player.playerId > 0)
        assertTrue(player.playerToken.isNotEmpty())
        // getPlayerInfo gives the same player once sign-in has answered.
        assertEquals(player.playerId, AuthV4.getPlayerInfo().playerId)
    }

    @Test
    fun installReferrerBroadcastReachesTheServer() = GameSession().use { game ->
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"))
        // Runs the main looper so the broadcast is delivered before the started service is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        // Android's part: the service the SDK's receiver started does its work
        Robolectric.buildIntentService(ReferrerService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        // Polls the stub's auth state until referrers has an entry under this app's package name.
        val kept = awaitAnswer("referrer taken") { game.server.state("auth") { AuthState() }.referrers[app.packageName] }
        assertEquals("utm_source=example", kept)
    }
}
