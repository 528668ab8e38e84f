/*
 * Exercises PlatformHelper.requestUserPermissions without a real system dialog. Robolectric
 * records the permission request that is made on the activity, and the test plays the system's
 * part by handing a result straight to PlatformHelperImpl.onRequestPermissionsResult with the
 * recorded request code. The listener then reports granted and denied lists, which are compared
 * with what was granted beforehand and what the supplied result said. Two cases are covered: a
 * denial of the one missing permission, and an interrupted request whose arrays come back empty.
 */
package com.galvivo.platformhelper

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** PlatformHelper.requestUserPermissions: only missing permissions are asked; the answer splits them. */
@RunWith(RobolectricTestRunner::class)
class PlatformHelperPermissionsTest {

    @Test
    fun asksOnlyMissingAndSplitsTheAnswer() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity, null)
        // CAMERA is granted before the request, so only RECORD_AUDIO is missing and should be
        // asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        var answer: Triple<ResultAPI, List<String>, List<String>>? = null
        PlatformHelper.requestUserPermissions(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) {
                    answer = Triple(result, granted, denied)
                }
            })

        val asked = shadowOf(activity).lastRequestedPermission
        // The recorded request must hold RECORD_AUDIO alone, proving that the held CAMERA was left
        // out.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        // the game's Activity hands the OS answer on (HiveSdkLifecycle does this)
        PlatformHelperImpl.onRequestPermissionsResult(activity, asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))

        // CAMERA is reported granted because it was already held, and RECORD_AUDIO is reported
        // denied because of the supplied result.
        val (result, granted, denied) = answer!!
        assertTrue(result.isSuccess)
        assertEquals(listOf(Manifest.permission.CAMERA), granted)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), denied)
    }

    @Test
    fun interruptedRequestAnswersTheAskedPermissionsAsDenied() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity, null)

        var answer: Triple<ResultAPI, List<String>, List<String>>? = null
        PlatformHelper.requestUserPermissions(
            listOf(Manifest.permission.RECORD_AUDIO),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) {
                    answer = Triple(result, granted, denied)
                }
            })

        // the OS interrupts the dialog and hands back empty arrays
        val asked = shadowOf(activity).lastRequestedPermission
        // Empty permission and result arrays are handed over with the request code that was
        // recorded for this request.
        PlatformHelperImpl.onRequestPermissionsResult(activity, asked.requestCode, arrayOf(), intArrayOf())

        val (_, granted, denied) = answer!!
        // Nothing counts as granted when the arrays are empty.
        assertEquals(emptyList<String>(), granted)
        // The asked permission is still reported, as denied, instead of being dropped from the
        // answer.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), denied)
    }
}
