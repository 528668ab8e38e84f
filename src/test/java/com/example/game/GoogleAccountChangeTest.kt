package com.example.game

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.awaitAnswer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A game signed in with Google goes to the background, the device's Google account changes, and
 * the game, back in the foreground, is told the new account (AuthV4.setProviderChangedListener).
 */
@RunWith(RobolectricTestRunner::class)
class GoogleAccountChangeTest {
    @Test
    fun changedAccountIsReportedWithItsNewId() = GameSession().use { game ->
        game.setup()
        var answer: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(AuthV4.ProviderType.GOOGLE) { result, player -> answer = result to player }
        // Google's sign-in screen answers with the account its intent names.
        val activity = shadowOf(game.activity.get())
        val screen = awaitAnswer("Google sign-in") { activity.nextStartedActivityForResult }
        activity.receiveResult(screen.intent, Activity.RESULT_OK, screen.intent)
        val (signedIn, player) = awaitAnswer("signIn GOOGLE") { answer }
        assertTrue(signedIn.toString(), signedIn.isSuccess)
        val first = player!!.providerInfoData[AuthV4.ProviderType.GOOGLE]!!.providerUserId

        var reported: AuthV4.ProviderInfo? = null
        AuthV4.setProviderChangedListener { _, info -> reported = info }
        // In the background, the device signs in to Google with another account.
        game.activity.pause().stop()
        GoogleSignIn.getSignedInAccountFromIntent(Intent(screen.intent).putExtra("account_id", "$first-2"))
        game.activity.restart().resume()
        assertEquals("$first-2", awaitAnswer("provider changed") { reported }.providerUserId)
    }

    @Test
    fun achievementsScreenBeforeGoogleSignInAnswersNeedSignIn() = GameSession().use { game ->
        game.setup()
        // The device is still signed in to Google from an earlier start; this start has not signed in with Google.
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("account_id", "g-1"))
        try {
            var answer: ResultAPI? = null
            ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) { answer = resultAPI }
            })
            assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn, awaitAnswer("showAchievements") { answer }.code)
        } finally {
            // the device signs out of Google again, for the next test
            GoogleSignIn.getClient(game.activity.get(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut()
        }
    }
}
