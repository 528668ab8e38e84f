package com.example.game

import com.galvivo.AuthV4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as a game makes it: setup, then guest sign-in, through the facades and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GameStartTest {
    @Test
    fun setupThenGuestSignInGivesThePlayerTheServerIssuedForThisDevice() = GameSession().use { game ->
        val setup = game.setup()
        assertTrue(setup.result.isSuccess)
        assertFalse(setup.isAutoSignIn)
        assertTrue(AuthV4.ProviderType.GUEST in setup.providers.orEmpty())

        val (result, player) = game.signIn(AuthV4.ProviderType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(setup.did, player!!.did)
        assertTrue(player.playerId > 0)
        assertTrue(player.playerToken.isNotEmpty())
        assertEquals(player.playerId, AuthV4.getPlayerInfo().playerId)
    }
}
