/*
 * Checks the two ways HiveUiActivity starts a screen from a game activity. launch with the
 * not-clear-background extra starts HiveUiNonClearActivity through the application, and the
 * OnActivityLifecycle it is given receives that screen's onCreate and is told of its finish().
 * launchForResult starts the screen from the game activity itself, with the caller's request code
 * and without FLAG_ACTIVITY_NEW_TASK.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.galvivo.HiveActivity
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** HiveUiActivity.launch: the launched screen reaches its own listener, which learns of finish(). */
@RunWith(RobolectricTestRunner::class)
class HiveUiActivityTest {

    @Test
    fun launchedScreenCallsItsListenerAndReportsFinish() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(game, null)
        var created: Activity? = null
        val listener = object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                created = activity
            }
        }

        // The extra set to true is what selects HiveUiNonClearActivity as the screen.
        HiveUiActivity.launch(game, Intent().putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true), listener)
        shadowOf(Looper.getMainLooper()).idle()
        // The start is recorded on the application, not on the game activity.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(HiveUiNonClearActivity::class.java.name, started.component!!.className)

        // Creating the screen from the recorded intent is what calls the listener's onCreate with
        // it.
        val screen = Robolectric.buildActivity(HiveUiNonClearActivity::class.java, started).setup().get()
        assertSame(screen, created)
        screen.finish()
        // isCalledFinish turns true once finish() runs on the launched screen.
        assertTrue(listener.isCalledFinish)
    }

    @Test
    fun launchForResultStartsTheScreenForTheCallersResult() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(game, null)

        HiveUiActivity.launchForResult(game, Intent(), 7, object : OnActivityLifecycle() {})
        // Recorded on the game activity itself, together with request code 7.
        val started = shadowOf(game).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        // Android cancels the result of a screen started in a new task at once
        assertEquals(0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
