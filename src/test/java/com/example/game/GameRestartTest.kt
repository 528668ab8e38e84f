package com.example.game

import com.galvivo.AuthV4
import com.galvivo.standalone.HiveLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A game started again on the same device: setup finds the signed-in player, AUTO restores it. */
@RunWith(RobolectricTestRunner::class)
class GameRestartTest {
    @Test
    fun secondSetupOnTheSameDeviceSignsInToTheSamePlayer() = GameSession().use { game ->
        game.setup()
        val first = game.signIn(AuthV4.ProviderType.GUEST).second!!
        // the next launch: nothing left in memory, the device's files stay
        HiveLifecycle.onReset()

        val again = game.setup()
        assertTrue(again.result.isSuccess)
        assertTrue(again.isAutoSignIn)
        assertEquals(first.did, again.did)
        val (result, player) = game.signIn(AuthV4.ProviderType.AUTO)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(first.playerId, player!!.playerId)
    }
}
