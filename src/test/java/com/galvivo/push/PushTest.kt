/*
 * Runs the push API end to end under Robolectric, against a local StubServer. setUp runs the init
 * provider, points Configuration.mirrorUrl at the server, registers a created Activity with
 * HiveActivity and marks auth as set up, and every test relies on that state. The remote-push test
 * must wait for the FCM registration id to land in Property before it sets consent, because the
 * agreement is checked in the tokens call that the server records. Local pushes are followed
 * through the shadowed AlarmManager: the test fires an alarm by handing its saved intent to
 * LocalPushReceiver, and it reads the PushResourceHandler map to see which pushes stay stored.
 */
package com.galvivo.push

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.awaitAnswer
import com.galvivo.push.local.LocalMessaging
import com.galvivo.push.local.LocalPushReceiver
import com.galvivo.push.local.PushResource
import com.galvivo.push.local.PushResourceHandler
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.galvivo.base.HiveInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Push as a game uses it, against the server stand-in: the player's consent to remote pushes
 * (sent with the device's token), the foreground setting, and a local push from registration to
 * its notification.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private lateinit var server: StubServer
    /**
     * Evaluated on each access rather than stored, so it returns the application of the
     * Robolectric test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // what Android does at the app's start
        Robolectric.setupContentProvider(HiveInitProvider::class.java, "com.galvivo.hiveinitprovider")
        // The server is started before its baseUrl is copied, so SDK requests made in the tests go
        // to this local server.
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        Configuration.appId = "com.example.game"
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
        // Marks auth as set up without running its setup flow.
        AuthV4Impl.isSetup = true
    }

    @After
    fun tearDown() = server.close()


    @Test
    fun remotePushConsentIsStoredAndSentWithTheToken() {
        // SDK setup hands the account to push, which fetches the FCM token
        PushImpl.initialize(null, AuthV4Impl.getAccountV4().apply { did = "device-1" })
        // Waits for a non-blank FCM id, so setRemotePush below runs only once a token is available
        // to send.
        awaitAnswer("fcm token") { Property_regId() }

        var set: Pair<ResultAPI, Push.RemotePush?>? = null
        // The result is asserted on the next line, so this listener must be called before
        // setRemotePush returns.
        Push.setRemotePush(Push.RemotePush(true, false)) { r, p -> set = r to p }
        assertTrue(set!!.first.isSuccess)
        // Other calls may also hit /push/v4/tokens. Matching log.msg == "setPush" and taking the
        // last one picks out the call this consent produced.
        val sent = awaitAnswer("tokens call") {
            server.calls.lastOrNull { it.path == "/push/v4/tokens" && it.json.optJSONObject("log")?.optString("msg") == "setPush" }
        }
        // RemotePush(true, false) is expected on the wire as notice 1 and night 0.
        assertEquals(1, sent.json.getJSONObject("agreement").getInt("notice"))
        assertEquals(0, sent.json.getJSONObject("agreement").getInt("night"))

        var got: Push.RemotePush? = null
        Push.getRemotePush { _, p -> got = p }
        // Unlike setRemotePush, this answer is awaited, so its listener may run later.
        val read = awaitAnswer("getRemotePush") { got }
        assertTrue(read.isAgreeNotice)
        assertFalse(read.isAgreeNight)

        var invalid: ResultAPI? = null
        // A null setting is refused with PushInvalidParamRemotePush rather than being sent.
        Push.setRemotePush(null) { r, _ -> invalid = r }
        assertEquals(ResultAPI.Code.PushInvalidParamRemotePush, invalid!!.code)
    }

    /**
     * Maps a blank stored id to null, so the wait above does not accept an empty value.
     */
    private fun Property_regId(): String? =
        com.galvivo.base.Property.INSTANCE.getValue(PushKeys.REGID_FCM)?.takeIf { it.isNotBlank() }

    @Test
    fun foregroundSettingIsReadBack() {
        var setting: Push.PushSetting? = null
        // PushSetting(false, true) means remote pushes off and local pushes on while the game
        // runs. The listener must answer synchronously for the asserts below to work.
        Push.setForegroundPush(Push.PushSetting(false, true)) { _, s -> setting = s }
        assertFalse(setting!!.isRemotePushEnabledWhileRunning)
        assertTrue(setting!!.isLocalPushEnabledWhileRunning)
    }

    @Test
    fun localPushIsDeliveredAsANotificationAndCanBeCancelled() {
        // noticeID 7 is also the id under which the notification is looked up below.
        val push = Push.LocalPush().apply { noticeID = 7; title = "Energy full"; msg = "Come back"; after = 60 }
        var registered: ResultAPI? = null
        Push.registerLocalPush(push) { r, _ -> registered = r }
        assertTrue(registered.toString(), registered!!.isSuccess)

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // This is the only alarm registered so far, so the next scheduled alarm belongs to push 7.
        val alarm = alarms.peekNextScheduledAlarm()
        assertNotNull("alarm armed", alarm)
        // Firing is simulated by passing the saved intent of the alarm's PendingIntent straight to
        // the receiver.
        val fired = shadowOf(alarm!!.operation).savedIntent
        LocalPushReceiver().onReceive(app, fired)

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted under the push's noticeID, 7.
        val shown = awaitAnswer("notification") { shadowOf(nm).getNotification(7) }
        assertEquals("Energy full", shadowOf(shown).contentTitle)
        // a fired push is no longer stored for re-arming
        assertNull(PushResourceHandler.load(app)["7"])

        // Registers the same push again as 8, with a null listener.
        Push.registerLocalPush(push.apply { noticeID = 8 }, null)
        // Counts alarms whose intent carries "8" as its noticeID string extra: 1 means push 8 is
        // armed, and 0 means unregistering cancelled it.
        fun armedFor8() = alarms.scheduledAlarms.count { shadowOf(it.operation).savedIntent.getStringExtra("noticeID") == "8" }
        assertEquals(1, armedFor8())
        Push.unregisterLocalPush(8)
        assertNull(PushResourceHandler.load(app)["8"])
        assertEquals(0, armedFor8())
    }

    @Test
    fun storedPushKeepsItsTimeAfterAReboot() {
        // registered 10 s ago, due in 60 s, in a boot that had run for a day; the device has since restarted
        val now = System.currentTimeMillis()
        // Per the comment above, the boot value is a day past the current elapsedRealtime, so it
        // cannot match this boot. The push was registered 10 s before now with a 60 s delay, so it
        // falls due at now + 50 000 ms.
        val stored = PushResource("9", "Energy full", "Come back", "", "", "9", "", "", "", "", app.packageName,
            SystemClock.elapsedRealtime() + 86_400_000L, now - 10_000, 60_000, "", 0, 1, "", "")
        PushResourceHandler.save(app, mapOf("9" to stored))
        // what the object's first access runs
        LocalMessaging::class.java.getDeclaredMethod("loadConfig").apply { isAccessible = true }.invoke(LocalMessaging)

        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        // The alarm is compared on the elapsed clock. The window of 40–50 s is 60 s minus the 10 s
        // already passed, less the time the test takes.
        val dueIn = alarm.triggerAtTime - SystemClock.elapsedRealtime()
        assertTrue("due in $dueIn ms", dueIn in 40_000..50_000)
    }
}
