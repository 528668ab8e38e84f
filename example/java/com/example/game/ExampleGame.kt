package com.example.game

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.base.HiveInitProvider
import com.galvivo.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The example game's launcher. Robolectric is the Android host here: it brings the app up as
 * Android does (the SDK's HiveInitProvider first), with the platform's servers replaced by the
 * stand-in server on 127.0.0.1, launches [GameActivity] and calls the SDK's facades, printing
 * each answer. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {
    @Test
    fun play() {
        GameSession().use { game ->
            val setup = game.setup()
            println("AuthV4.setup: ${setup.result}, isAutoSignIn=${setup.isAutoSignIn}, did=${setup.did}, providers=${setup.providers}")
            val signIn = game.signIn(AuthV4.ProviderType.GUEST)
            println("AuthV4.signIn(GUEST): ${signIn.first}, playerId=${signIn.second?.playerId}, playerToken=${signIn.second?.playerToken}, did=${signIn.second?.did}")
        }
    }
}

/** The app as a game starts it: the stand-in server, the SDK's provider, then the game's Activity. */
class GameSession : AutoCloseable {
    val server = StubServer().start()
    val activity: ActivityController<GameActivity>

    class Setup(val result: com.galvivo.ResultAPI, val isAutoSignIn: Boolean, val did: String?, val providers: List<AuthV4.ProviderType>?)

    init {
        Robolectric.setupContentProvider(HiveInitProvider::class.java, "com.galvivo.hiveinitprovider")
        // the setting that points UrlManager at this machine
        com.prilerex.hivecore.Configuration.mirrorUrl = server.baseUrl
        // an installed game whose user already granted what it asks for
        val app = RuntimeEnvironment.getApplication()
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*asked.orEmpty())
        activity = Robolectric.buildActivity(GameActivity::class.java).setup()
    }

    fun setup(): Setup = await { done -> AuthV4.setup { result, isAutoSignIn, did, providers -> done(Setup(result, isAutoSignIn, did, providers)) } }

    fun signIn(type: AuthV4.ProviderType): Pair<com.galvivo.ResultAPI, AuthV4.PlayerInfo?> =
        await { done -> AuthV4.signIn(type) { result, player -> done(result to player) } }

    /** Runs the main looper until the SDK answers: its requests run on other threads and post back. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var answer: Result<T>? = null
        call { answer = Result.success(it) }
        val end = System.currentTimeMillis() + 20_000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Android's part: an Activity that the SDK starts (its permission step, a web view) comes up
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            }
            Thread.sleep(10)
        }
        return answer?.getOrThrow() ?: error("no answer within 20 s")
    }

    override fun close() {
        activity.pause().stop().destroy()
        server.close()
    }
}
